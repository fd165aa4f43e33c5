package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep

/**
 * A house (automatic) bid for an ad unit, loaded through SSP "13": the unit id it fills and its
 * six notice URLs, which go to the SSP in place of an in-app bid's payload.
 */
@Keep
data class AdMetadata(
    val adUnitId: String?,
    val winNoticeUrl: String? = null,
    val lossNoticeUrl: String? = null,
    val billingNoticeUrl: String? = null,
    val impressionUrl: String? = null,
    val clickUrl: String? = null,
    val trackingUrl: String? = null,
) {
    val sspUnitId: String? get() = adUnitId
    val adId: String? get() = adUnitId
    val c: String? get() = adUnitId

    val firstBidValue: String? get() = winNoticeUrl
    val secondBidValue: String? get() = lossNoticeUrl
    val thirdBidValue: String? get() = billingNoticeUrl
    val fourthBidValue: String? get() = impressionUrl
    val fifthBidValue: String? get() = clickUrl
    val sixthBidValue: String? get() = trackingUrl

    val firstPreBidValue: String? get() = winNoticeUrl
    val secondPreBidValue: String? get() = lossNoticeUrl
    val thirdPreBidValue: String? get() = billingNoticeUrl
    val fourthPreBidValue: String? get() = impressionUrl
    val fifthPreBidValue: String? get() = clickUrl
    val sixthPreBidValue: String? get() = trackingUrl

    val firstParam: String? get() = winNoticeUrl
    val secondParam: String? get() = lossNoticeUrl
    val thirdParam: String? get() = billingNoticeUrl
    val fourthParam: String? get() = impressionUrl
    val fifthParam: String? get() = clickUrl
    val sixthParam: String? get() = trackingUrl

    val d: String? get() = winNoticeUrl
    val e: String? get() = lossNoticeUrl
    val f: String? get() = billingNoticeUrl
    val l: String? get() = impressionUrl
    val m: String? get() = clickUrl
    val n: String? get() = trackingUrl
}
