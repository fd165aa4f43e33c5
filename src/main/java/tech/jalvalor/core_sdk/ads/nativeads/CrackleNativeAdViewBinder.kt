package tech.jalvalor.core_sdk.ads.nativeads

import androidx.annotation.Keep

/**
 * The publisher's native layout and the ids of its parts; -1 marks a part the layout does not
 * have.
 */
@Keep
data class CrackleNativeAdViewBinder(
    val layoutResourceId: Int,
    val optionsContentViewGroupId: Int = -1,
    val mediaContentViewGroupId: Int = -1,
    val starRatingContentViewGroupId: Int = -1,
    val iconImageViewId: Int = -1,
    val headlineTextViewId: Int = -1,
    val bodyTextViewId: Int = -1,
    val advertiserTextViewId: Int = -1,
    val callToActionButtonId: Int = -1,
)
