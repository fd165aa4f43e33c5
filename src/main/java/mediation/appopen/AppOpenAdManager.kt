/*
 * A process-wide registry for MAX app-open ads, keyed by ad unit id and by unit name. createAdObj
 * builds one MaxAppOpenAd per id and stores it, and load, show and isReady later look that object
 * up. Those three calls therefore need createAdObj first; otherwise they log an error and return
 * false. Two further maps resolve an ad unit id to its name and a name to its AdUnit3, so
 * getAdUnitForAdUnitId needs both maps filled. Each update method reads its entry back after
 * writing and logs an error on a mismatch, without throwing.
 */
package mediation.appopen

import adunit.AdUnit2
import adunit.AdUnit3
import ad.util.Utils as AdUtils
import ad.util.Logger2
import app.admon2.ActivityHolder
import ads.max.bridge.MaxAdEventBridge
import com.applovin.mediation.ads.MaxAppOpenAd

object AppOpenAdManager {
    private val adUnitIdToNameMap = HashMap<String, String?>()
    val nameToAdUnitMap = HashMap<String, AdUnit3?>()
    private val adUnitIdToAdObjMap = HashMap<String, MaxAppOpenAd?>()

    fun getAdObj(adUnitId: String): MaxAppOpenAd? {
        if (!adUnitIdToAdObjMap.containsKey(adUnitId)) {
            return null
        }
        return adUnitIdToAdObjMap[adUnitId]
    }

    fun updateAdUnitIdToAdObjMap(adUnitId: String, adObj: MaxAppOpenAd?) {
        // A null ad object removes the entry rather than storing null, so the id counts as absent
        // and a later createAdObj builds a fresh object.
        if (adObj == null) {
            adUnitIdToAdObjMap.remove(adUnitId)
        } else {
            adUnitIdToAdObjMap[adUnitId] = adObj

            // The read-back only logs; the method still returns normally when the check fails.
            val ret = adUnitIdToAdObjMap[adUnitId]

            if (ret == null || ret !== adObj) {
                Logger2.e(
                    "Mediation: Max:",
                    "MaxAppOpen: AppOpen updateAdUnitIdToAdObjMap could not write to map"
                )
            }
        }
    }

    fun createAdObj(adUnit: AdUnit3) {
        if (getAdObj(adUnit.adUnitId) != null) {  //already exists for this adUnit. Lets reuse it.
            return
        }

        val adUnitId = adUnit.adUnitId

        // Needs a current activity. If getActivity() returns null, the !! throws a
        // NullPointerException before anything is stored.
        val adObj = MaxAppOpenAd(adUnitId, ActivityHolder.Companion.getInstance().getActivity()!!)
        // All four listener roles go to the one shared bridge, so events from every app-open unit
        // reach the same handler.
        adObj.setRevenueListener(MaxAdEventBridge.shared)
        adObj.setListener(MaxAdEventBridge.shared)
        adObj.setAdReviewListener(MaxAdEventBridge.shared)
        adObj.setRequestListener(MaxAdEventBridge.shared)

        updateAdUnitIdToAdObjMap(adUnit.adUnitId, adObj)
    }

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit2? {
        // Lookup takes two steps, id to name and then name to unit. It returns null if either map
        // lacks the entry.
        val name = getNameForAdUnitId(adUnitId)
        if (name == null) {
            return null
        }

        return getAdUnitForName(name)
    }

    fun getAdUnitForName(name: String): AdUnit3? {
        if (!nameToAdUnitMap.containsKey(name)) {
            return null
        }

        return nameToAdUnitMap[name]
    }

    fun getNameForAdUnitId(adUnitId: String): String? {
        if (!adUnitIdToNameMap.containsKey(adUnitId)) {
            return null
        }

        return adUnitIdToNameMap[adUnitId]
    }

    fun isReady(adUnit: AdUnit3): Boolean {
        val adObj = getAdObj(adUnit.adUnitId)

        if (adObj == null) {
            Logger2.e("Mediation: Max:", "MaxAppOpen: adObj not present for app open in isAvailable")
            return false
        }
        // Reports the SDK's ready flag, which is false until a loadAd call has finished loading.
        return adObj.isReady
    }

    fun load(adUnit: AdUnit3): Boolean {
        val adObj = getAdObj(adUnit.adUnitId)

        if (adObj == null) {
            Logger2.e("Mediation: Max:", "MaxAppOpen: adObj not present for app open in load "+adUnit.name)
            return false
        }
        adObj.loadAd()
        return true
    }

    fun show(adUnit: AdUnit3): Boolean {
        val adObj = getAdObj(adUnit.adUnitId)

        if (adObj == null) {
            Logger2.e("Mediation: Max:", "MaxAppOpen: adObj not present for app open in load")
            return false
        }

        // The unit's name is passed to showAd as the placement string.
        adObj.showAd(adUnit.name)
        return true
    }

    fun updateAdUnitIdToNameMap(adUnitId: String, name: String) {
        adUnitIdToNameMap[adUnitId] = name

        val ret = adUnitIdToNameMap[adUnitId]
        // The read-back also fails when the name itself is not a valid string, so such a name is
        // stored but logged as an error.
        if (!AdUtils.isValidString(ret) || ret != name) {
            Logger2.e(
                "Mediation: Max:",
                "MaxAppOpen: AppOpen updateAdUnitIdToNameMap could not write to map"
            )
        }
    }

    fun updateNameToAdUnitMap(name: String, adUnit: AdUnit3?) {
        // A null adUnit is stored as a present key with a null value, so getAdUnitForName returns
        // null for it and the read-back below logs the error.
        nameToAdUnitMap[name] = adUnit

        val ret = nameToAdUnitMap[name]
        if (ret == null || ret !== adUnit) {
            Logger2.e(
                "Mediation: Max:",
                "MaxAppOpen: AppOpen updateNameToAdUnitMap could not write to map"
            )
        }
    }
}
