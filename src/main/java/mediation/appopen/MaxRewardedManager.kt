/*
 * Keeps one AppLovin MAX rewarded ad object per ad unit id, plus maps from ad unit id to placement
 * name and from name to ad unit. It follows the same pattern as MaxInterstitialManager:
 * createAdObj must run first, and load, isReady and show log an error and return false when no
 * object exists. It has no scan, count or dynamic-bid helpers.
 */
package mediation.appopen

import ad.util.Utils as AdUtils
import ad.util.Logger2
import amazon.AmazonBidder
import ads.max.bridge.MaxAdEventBridge
import adunit.AdUnit2
import adunit.RewardedAdUnit
import app.admon2.ActivityHolder
import com.applovin.mediation.ads.MaxRewardedAd

object MaxRewardedManager {

    private val nameByAdUnitId: HashMap<String, String> = HashMap()
    private val adUnitsByName: HashMap<String, RewardedAdUnit?> = HashMap()
    /**
     * An entry here means createAdObj ran for the id and destroy has not yet removed it.
     */
    private val adObjsByAdUnitId: HashMap<String, MaxRewardedAd> = HashMap()

    val nameToAdUnitMap: HashMap<String, RewardedAdUnit?>
        get() = adUnitsByName

    private fun getAdObj(adUnitId: String): MaxRewardedAd? {
        return if (adObjsByAdUnitId.containsKey(adUnitId)) adObjsByAdUnitId[adUnitId] else null
    }

    /**
     * Null removes the entry, so a lookup miss and a destroyed object look the same. A read-back
     * mismatch after a write is only logged.
     */
    private fun setAdObj(adUnitId: String, adObject: MaxRewardedAd?) {
        if (adObject != null) {
            adObjsByAdUnitId[adUnitId] = adObject
            if (adObjsByAdUnitId[adUnitId] == null || adObjsByAdUnitId[adUnitId] != adObject) {
                Logger2.e(
                        "Mediation: Max:",
                        "MaxRewardedVideos: Video updateAdUnitIdToAdObjMap could not write to map"
                )
            }
        } else {
            adObjsByAdUnitId.remove(adUnitId)
        }
    }

    /**
     * Existing objects are kept as they are. It needs a current activity, because the !! throws
     * otherwise.
     */
    fun createAdObj(adUnit: RewardedAdUnit) {
        if (getAdObj(adUnit.adUnitId) != null) {
            return
        }

        // The object is obtained through MaxRewardedAd.getInstance rather than a constructor;
        // every event goes to the shared bridge.
        val adObj = MaxRewardedAd.getInstance(adUnit.adUnitId, ActivityHolder.getInstance().getActivity()!!)
        val adEventBridge = MaxAdEventBridge
        adObj.setRevenueListener(adEventBridge)
        adObj.setListener(adEventBridge)
        adObj.setAdReviewListener(adEventBridge)
        adObj.setRequestListener(adEventBridge)

        setAdObj(adUnit.adUnitId, adObj)
    }

    fun destroy(adUnit: RewardedAdUnit) {

        val adObj = getAdObj(adUnit.adUnitId)

        if (adObj == null) {
            Logger2.e("Mediation: Max:", "MaxRewardedVideos: adObj not present for rewarded video in reloadRewardedVideo")
            return
        }
        Logger2.d("Mediation: Max:", "MaxRewardedVideos: destroying adObj - " + adObj.adUnitId)

        // Destroy comes before removal, so createAdObj can rebuild for this id afterwards.
        adObj.destroy()
        setAdObj(adUnit.adUnitId, null)

    }

    fun load(adUnit: RewardedAdUnit, isBiddingEnabled: Boolean): Boolean {
        val adObj = getAdObj(adUnit.adUnitId)

        if (adObj == null) {
            Logger2.e(
                    "Mediation: Max:",
                    "MaxRewardedVideos: adObj not present for rewarded video in load " + adUnit.name
            )
            return false
        }

        // Only "VIDEO_1" with bidding on goes through AmazonBidder, which also registers the unit
        // by name; everything else calls loadAd.
        if (isBiddingEnabled && adUnit.name == "VIDEO_1") {
            AmazonBidder.getAmazonRewardedVideoBids(adObj, adUnit)
            updateNameToAdUnitMap(adUnit.name, adUnit)
        } else {
            adObj.loadAd()
        }

        return true
    }

    fun isReady(adUnit: RewardedAdUnit): Boolean {
        val adObj = getAdObj(adUnit.adUnitId)
        if (adObj == null) {
            Logger2.e("Mediation: Max:", "MaxRewardedVideos: adObj not present for rewarded video in isAvailable")
            return false
        }

        return adObj.isReady
    }

    fun show(adUnit: RewardedAdUnit): Boolean {
        val adObj = getAdObj(adUnit.adUnitId)
        if (adObj == null) {
            Logger2.e("Mediation: Max:", "MaxRewardedVideos: adObj not present for rewarded video in load")
            return false
        }

        adObj.showAd(adUnit.name, ActivityHolder.getInstance().getActivity()!!)

        return true
    }

    fun updateAdUnitIdToNameMap(adUnitId: String, name: String) {
        nameByAdUnitId[adUnitId] = name
        // An invalid or mismatched stored name is logged but left in the map.
        if (!AdUtils.isValidString(nameByAdUnitId[adUnitId]) || nameByAdUnitId[adUnitId] != name) {
            Logger2.e("Mediation: Max:", "MaxRewardedVideos: Video updateAdUnitIdToNameMap could not write to map")
        }
    }

    fun getNameForAdUnitId(adUnitId: String): String? {
        return if (nameByAdUnitId.containsKey(adUnitId)) nameByAdUnitId[adUnitId] else null
    }

    fun getAdUnitForName(name: String): RewardedAdUnit? {
        return if (adUnitsByName.containsKey(name)) adUnitsByName[name] else null
    }

    /**
     * Returns null unless the id was mapped to a name and that name to a unit.
     */
    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit2? {
        val name = getNameForAdUnitId(adUnitId) ?: return null
        return getAdUnitForName(name)
    }

    /**
     * Storing null keeps the key and always logs the error.
     */
    fun updateNameToAdUnitMap(name: String, adUnit: RewardedAdUnit?) {
        adUnitsByName[name] = adUnit
        if (adUnitsByName[name] == null || adUnitsByName[name] != adUnit) {
            Logger2.e("Mediation: Max:", "MaxRewardedVideos: Video updateNameToAdUnitMap could not write to map")
        }
    }

}
