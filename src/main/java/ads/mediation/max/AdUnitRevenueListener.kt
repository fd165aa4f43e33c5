/*
 * Reports paid-ad revenue from the MAX SDK to MaxAdsManager under a fixed ad unit name. The ad's
 * encrypted_cpm value is sent with the estimate flag false. When that value is empty or
 * unreadable, the revenue converted by toNonScientificString is sent instead, flagged as
 * estimated.
 */
package ads.mediation.max

import ad.util.Utils as AdUtils
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener

class AdUnitRevenueListener(
    private val revenueTracker: MaxAdsManager,
    private val adUnitName: String
) : MaxAdRevenueListener {
    override fun onAdRevenuePaid(ad: MaxAd) {
        var precisionText = ""
        var ecpmIsEstimated = true
        try {
            precisionText = ad.getAdValue("encrypted_cpm", "")
        } catch (ex: Exception) {
        }
        if (precisionText.isEmpty()) {
            precisionText = AdUtils.toNonScientificString(ad.revenue)
            ecpmIsEstimated = true
        } else {
            ecpmIsEstimated = false
        }

        revenueTracker.onRevenuePaid(
            adUnitName, ad.revenue, ecpmIsEstimated, precisionText,
            ad.format.label, ad.networkName
        )
    }
}
