/*
 * Sorts ad formats by the position of their names in order; names absent from it get index -1 and
 * sort first.
 */
package ads.loader

import tech.jalvalor.core_sdk.core.AdFormat

class AdUnitOrderComparator(
    private val order: List<String>
) : Comparator<AdFormat> {
    override fun compare(
        left: AdFormat,
        right: AdFormat
    ): Int {
        val leftIndex = order.indexOf(left.name)
        val rightIndex = order.indexOf(right.name)

        return compareValues(
            leftIndex,
            rightIndex
        )
    }
}
