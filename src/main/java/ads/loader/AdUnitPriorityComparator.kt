package ads.loader

import tech.jalvalor.core_sdk.core.AdFormat

/**
 * Sorts by index of the name in order. Names not listed get -1 and come first.
 */
class AdUnitPriorityComparator(
    private val order: List<String>
) : Comparator<AdFormat> {
    override fun compare(
        first: AdFormat,
        second: AdFormat
    ): Int {
        return order.indexOf(
            first.name
        )
            .compareTo(
                order.indexOf(
                    second.name
                )
            )
    }
}
