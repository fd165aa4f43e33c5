/*
 * Keeps one AppLovin MAX interstitial ad object per ad unit id, together with two lookup maps, ad
 * unit id to placement name and placement name to ad unit. createAdObj must run for a unit before
 * load, isReady, show or setDynamicBids find anything; until then they log an error and return
 * false. destroy drops the object so that a later createAdObj can build a new one. The scan
 * helpers walk the name map, skip null entries and RV_BACKFILL units, and pick or count units by
 * whether they already have an ad object.
 */
package mediation.appopen

import ad.util.Utils as AdUtils
import ad.util.Logger2
import amazon.AmazonBidder
import ads.max.bridge.MaxAdEventBridge
import adunit.AdUnit2
import adunit.InterstitialAdUnit
import app.admon2.ActivityHolder
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.sdk.AppLovinSdk

object MaxInterstitialManager {

    /**
     * Filled only by updateAdUnitIdToNameMap and read by getNameForAdUnitId; it is the first hop
     * when going from an ad unit id back to its unit.
     */
    private val nameByAdUnitId: HashMap<String, String> = HashMap()
    /**
     * Values may be null, and the scans and the counter skip those entries. nameToAdUnitMap
     * returns this same map object, so writes made through it change this state.
     */
    private val adUnitsByName: HashMap<String, InterstitialAdUnit?> = HashMap()
    /**
     * Having an entry here is what counts as initialized in every check below.
     */
    private val adObjsByAdUnitId: HashMap<String, MaxInterstitialAd> = HashMap()

    val nameToAdUnitMap: HashMap<String, InterstitialAdUnit?>
        get() = adUnitsByName

    private fun getAdObj(adUnitId: String): MaxInterstitialAd? {
        return if (adObjsByAdUnitId.containsKey(adUnitId)) adObjsByAdUnitId[adUnitId] else null
    }

    /**
     * Null removes the entry instead of storing null, so a null from getAdObj means no object.
     * After a write the value is read back, and an error is logged if it is missing or differs.
     */
    private fun setAdObj(adUnitId: String, adObject: MaxInterstitialAd?) {
        if (adObject != null) {
            adObjsByAdUnitId[adUnitId] = adObject
            if (adObjsByAdUnitId[adUnitId] == null || adObjsByAdUnitId[adUnitId] != adObject) {
                Logger2.e(
                    "Mediation: Max:",
                    "MaxInterstitials: Interstitial updateAdUnitIdToAdObjMap could not write to map"
                )
            }
        } else {
            adObjsByAdUnitId.remove(adUnitId)
        }
    }

    /**
     * Does nothing if an object already exists for this id. It needs a current activity from
     * ActivityHolder, because the !! throws NullPointerException when there is none.
     */
    fun createAdObj(adUnit: InterstitialAdUnit) {
        if (getAdObj(adUnit.adUnitId) != null) {
            return
        }

        val adObj = MaxInterstitialAd(adUnit.adUnitId, ActivityHolder.getInstance().getActivity()!!)
        // One shared bridge gets revenue, ad, review and request events from every ad object.
        val adEventBridge = MaxAdEventBridge
        adObj.setRevenueListener(adEventBridge)
        adObj.setListener(adEventBridge)
        adObj.setAdReviewListener(adEventBridge)
        adObj.setRequestListener(adEventBridge)

        setAdObj(adUnit.adUnitId, adObj)
    }

    fun destroy(adUnit: InterstitialAdUnit) {

        val adObj = getAdObj(adUnit.adUnitId)

        if (adObj == null) {
            Logger2.e(
                "Mediation: Max:",
                "MaxInterstitials: adObj not present for interstitial in reloadInterstitial"
            )
            return
        }
        Logger2.d("Mediation: Max:", "MaxInterstitials: destroying adObj - " + adObj.adUnitId)

        // The SDK object is destroyed before its entry is removed; the removal is what lets
        // createAdObj build a fresh object for this id.
        adObj.destroy()

        setAdObj(adUnit.adUnitId, null)

    }

    /**
     * Returns false only when no ad object exists. True means a request path was started, not that
     * an ad has loaded.
     */
    fun load(adUnit: InterstitialAdUnit, isBiddingEnabled: Boolean): Boolean {
        val adObj = getAdObj(adUnit.adUnitId)

        if (adObj == null) {
            Logger2.e(
                "Mediation: Max:",
                "MaxInterstitials: adObj not present for interstitial in load " + adUnit.name
            )
            return false
        }

        // For the "INTERSTITIAL" placement with bidding on, the object goes to AmazonBidder
        // instead of loadAd, and the unit is also registered under its name.
        if (isBiddingEnabled && adUnit.name == "INTERSTITIAL") {
            AmazonBidder.getAmazonInterstitialBids(adObj, adUnit)
            updateNameToAdUnitMap(adUnit.name, adUnit)
        } else {
            adObj.loadAd()
        }

        return true
    }

    fun isReady(adUnit: InterstitialAdUnit): Boolean {
        val adObj = getAdObj(adUnit.adUnitId)

        if (adObj == null) {
            Logger2.e(
                "Mediation: Max:",
                "MaxInterstitials: adObj not present for interstitial in isAvailable"
            )
            return false
        }

        // False both when no ad is loaded and when no object exists.
        return adObj.isReady
    }

    fun show(adUnit: InterstitialAdUnit): Boolean {
        val adObj = getAdObj(adUnit.adUnitId)
        if (adObj == null) {
            Logger2.e(
                "Mediation: Max:",
                "MaxInterstitials: adObj not present for interstitial in load"
            )
            return false
        }

        adObj.showAd(adUnit.name, ActivityHolder.getInstance().getActivity()!!)

        return true
    }

    fun updateAdUnitIdToNameMap(adUnitId: String, name: String) {
        nameByAdUnitId[adUnitId] = name
        // The name is stored even if it fails AdUtils.isValidString; the read-back check only logs
        // in that case.
        if (!AdUtils.isValidString(nameByAdUnitId[adUnitId]) || nameByAdUnitId[adUnitId] != name) {
            Logger2.e(
                "Mediation: Max:",
                "MaxInterstitials: Interstitial updateAdUnitIdToNameMap could not write to map"
            )
        }
    }

    fun getNameForAdUnitId(adUnitId: String): String? {
        return if (nameByAdUnitId.containsKey(adUnitId)) nameByAdUnitId[adUnitId] else null
    }

    fun getAdUnitForName(name: String): InterstitialAdUnit? {
        return if (adUnitsByName.containsKey(name)) adUnitsByName[name] else null
    }

    /**
     * Two hops, id to name and then name to unit, so it returns null unless both update methods
     * were called with matching names.
     */
    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit2? {
        val name = getNameForAdUnitId(adUnitId) ?: return null
        return getAdUnitForName(name)
    }

    /**
     * Null is stored as a value rather than removed, and it always triggers the log because the
     * read-back is null.
     */
    fun updateNameToAdUnitMap(name: String, adUnit: InterstitialAdUnit?) {
        adUnitsByName[name] = adUnit
        if (adUnitsByName[name] == null || adUnitsByName[name] != adUnit) {
            Logger2.e(
                "Mediation: Max:",
                "MaxInterstitials: Interstitial updateNameToAdUnitMap could not write to map"
            )
        }
    }

    // fetches the first ad unit, by ascending name, which has no ad object yet
    fun getAdUnitWithNullAdObj(): InterstitialAdUnit? {
        // Sorting a copy of the keys makes the pick deterministic. For example, with names "A" and
        // "B" where only "A" has an object, "B" is returned.
        val adUnits: MutableList<String> = nameToAdUnitMap.keys.toMutableList()
        adUnits.sort()

        var adUnitId = ""
        for (key in adUnits) {
            val adUnit = getAdUnitForName(key)
            if (adUnit == null || adUnit.name == "RV_BACKFILL" || getAdObj(adUnit.adUnitId) != null) {
                continue
            }
            adUnitId = adUnit.adUnitId
            break
        }

        // The id is resolved back through the name maps, so the result is whatever unit is
        // registered under that id's name.
        return getAdUnitForAdUnitId(adUnitId) as InterstitialAdUnit?
    }

    //this will fetch the first initialized ad, scanning names in descending order
    fun getAdUnitWithLastInitializedAdObj(): InterstitialAdUnit? {
        val adUnits: MutableList<String> = nameToAdUnitMap.keys.toMutableList()
        adUnits.sortDescending()

        var adUnitId = ""
        for (key in adUnits) {
            val adUnit = getAdUnitForName(key)
            // Mirror of the scan above: only units that already have an ad object qualify.
            if (adUnit == null || adUnit.name == "RV_BACKFILL" || getAdObj(adUnit.adUnitId) == null) {
                continue
            }
            adUnitId = adUnit.adUnitId
            break
        }

        return getAdUnitForAdUnitId(adUnitId) as InterstitialAdUnit?
    }

    /**
     * Adds map keys, not adUnit.name, in HashMap iteration order, using the same filter as
     * numberOfAdUnitsInitialised.
     */
    fun getInitializedPlacementNames(): List<String> {
        val initializedPlacementNames = mutableListOf<String>()
        val nameToAdUnitMap = nameToAdUnitMap

        for (name in nameToAdUnitMap.keys) {
            val adUnit = nameToAdUnitMap[name]
            if (adUnit == null) {
                continue
            }

            if (adUnit.name == "RV_BACKFILL") {
                continue
            }

            if (getAdObj(adUnit.adUnitId) == null) {
                continue
            }

            initializedPlacementNames.add(name)
        }

        return initializedPlacementNames
    }

    fun setDynamicBids(
        adUnit: InterstitialAdUnit,
        cpmCeil: String?,
        cpmFloor: String?,
        muteAllPricePoints: Boolean
    ): Boolean {

        val adObj = getAdObj(adUnit.adUnitId)
        if (adObj == null) {
            Logger2.e(
                "Mediation: Max:",
                "MaxInterstitials: adObj not present for interstitial in set dynamic bids " + adUnit.name
            )
            return false
        }

        var ceilValue: String? = cpmCeil
        var floorValue: String? = cpmFloor
        // An empty ceiling becomes "1000.0" and an empty floor becomes "0.0"; any other value is
        // passed through unchanged.
        if (ceilValue == "") {
            ceilValue = "1000.0"
        }
        if (floorValue == "") {
            floorValue = "0.0"
        }
        // Ceiling and floor go under two separate extra-parameter keys, and each is set only if it
        // passes AdUtils.isValidString. For example, ceil "" and floor "2.5" set "1000.0" and
        // "2.5".
        if (AdUtils.isValidString(ceilValue)) {
            adObj.setExtraParameter("mCv4b", ceilValue)
        }
        if (AdUtils.isValidString(floorValue)) {
            adObj.setExtraParameter("jC7Fp", floorValue)
        }
        // This is set on the SDK-wide settings, not on the ad object, with this unit's id as the
        // value.
        if (muteAllPricePoints) {
            AppLovinSdk.getInstance(ActivityHolder.getInstance().getActivity()!!).settings
                .setExtraParameter("disable_b2b_ad_unit_ids", adUnit.adUnitId)
        }

        // Stores the same object again under an id that already holds it.
        setAdObj(adUnit.adUnitId, adObj)

        return true
    }

    /**
     * Always equals the size of getInitializedPlacementNames().
     */
    val numberOfAdUnitsInitialised: Int
        get() {
            var count = 0
            for (name in nameToAdUnitMap.keys) {
                val adUnit = nameToAdUnitMap[name]
                if (adUnit == null) {
                    continue
                }
                if (adUnit.name == "RV_BACKFILL") {
                    continue
                }
                if (getAdObj(adUnit.adUnitId) == null) {
                    continue
                }
                count ++
            }
            return count
        }

}
