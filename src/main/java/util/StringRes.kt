package util

/** The Crackle SDK's string resources. */
object StringRes {
    val missingAdSizes: Int get() = `in`.mellavo.common.R.string.crackle_missing_ad_sizes
}
