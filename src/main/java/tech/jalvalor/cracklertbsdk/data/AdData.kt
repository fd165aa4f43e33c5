package tech.jalvalor.cracklertbsdk.data

import androidx.annotation.Keep

/** A loaded RTB interstitial: the bid's price (CPM, also read as cpm) and currency. */
@Keep
data class AdDataInterstitial(val price: Double, val currency: String) {
    val cpm: Double get() = price
}

/** A loaded RTB rewarded ad: the bid's price (CPM, also read as cpm) and currency. */
@Keep
data class AdDataRewarded(val price: Double, val currency: String) {
    val cpm: Double get() = price
}

/** A loaded RTB banner: the bid's price (CPM, also read as cpm), currency and size. */
@Keep
data class AdDataBanner(val price: Double, val currency: String, val width: Int, val height: Int) {
    val cpm: Double get() = price
}
