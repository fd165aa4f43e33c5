/*
 * Builds a CrackleRtbBannerView for a placement and gives it every size the requested formats map
 * to. It then attaches an RtbBannerListener holding the view itself plus the caller's listener and
 * callbacks, and starts a load at the bid price. The placement name "DefaultBanner" is made
 * app-specific by appending the package name. Any exception while building or starting the load
 * reaches the listener as the SspAdapter's internal error.
 */
package ad.adapter

import android.content.Context
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.listener.CrackleAdViewAdListener
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbBannerView
import tech.jalvalor.cracklertbsdk.format.AdSize

class RtbBannerLoadTask(
    private val placementId: String,
    private val context: Context,
    private val adSizes: List<AdFormat>,
    private val price: Double,
    private val listener: CrackleAdViewAdListener,
    private val errorMapper: SspAdapter,
    private val impressionCallback: () -> Unit,
    private val cacheTimeout: Int,
    private val adUnitId: String,
    private val revenueCallback: (Double) -> Unit
) {

    fun load() {
        runCatching {
            // For example, in package com.example.app, DefaultBanner becomes
            // DefaultBanner_com.example.app.
            CrackleRtbBannerView(
                if (placementId == "DefaultBanner") "DefaultBanner_${context.packageName}" else placementId,
                context
            ).apply {
                // Each format can give several sizes, all flattened into one list. Two
                // formats with two sizes each give four.
                setSize(this@RtbBannerLoadTask.adSizes.map<AdFormat, List<AdSize>> {
                    errorMapper.getAdSizes(it)
                }.flatten())
                setListener(
                    RtbBannerListener(
                        this@RtbBannerLoadTask.listener,
                        impressionCallback,
                        this,
                        context,
                        errorMapper,
                        this@RtbBannerLoadTask.adSizes,
                        cacheTimeout,
                        this@RtbBannerLoadTask.adUnitId,
                        revenueCallback
                    )
                )
                // This is called last so sizes and listener are in place before the request
                // starts.
                load(price)
            }
        }.onFailure {
            listener.onAdFailedToLoad(errorMapper.createInternalError())
        }
    }
}
