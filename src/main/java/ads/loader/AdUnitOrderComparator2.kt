package ads.loader

import java.util.Comparator
import tech.jalvalor.core_sdk.core.AdFormat

class AdUnitOrderComparator2(val order: List<String>) :
    Comparator<AdFormat> {
    /**
     * Formats missing from order get -1 and sort before listed ones.
     */
    override fun compare(o1: AdFormat, o2: AdFormat): Int {
        val index1 = order.indexOf(o1.name)
        val index2 = order.indexOfFirst { it == o2.name }
        return index1.compareTo(index2)
    }

}
