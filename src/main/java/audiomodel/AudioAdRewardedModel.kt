package audiomodel

import ad.util.AppKeyProvider
import adunit.AdUnit2
import app.admon2.AdmonSdk

/**
 * The rewarded audio ad units of the audio caching: Odeeo rewarded audio-icon ads (mediation
 * source 2, ad type 7). The placement id is Odeeo's staging or production one, by test mode (as
 * for the logo ads); it is read when a unit is first needed.
 */
class AudioAdRewardedModel {
    private val units: List<AdUnit2> by lazy {
        val placementId = if (AdmonSdk.instance.admonConfig.testMode()) {
            AppKeyProvider.odeeoPlacementIdStaging()
        } else {
            AppKeyProvider.odeeoPlacementIdProd()
        }
        listOf(AdUnit2(AD_UNIT_NAME, AD_TYPE, GAME_PLACEMENT, placementId, "audio_rewarded", MEDIATION_SOURCE))
    }

    fun getAdUnits(): List<AdUnit2> = units

    fun getAdUnitForName(name: String): AdUnit2? = units.firstOrNull { it.name == name }

    /**
     * Once Odeeo has started, each unit is requested. Other sources are ignored.
     */
    suspend fun onSdkInitialized(mediationSource: Int) {
        if (mediationSource != MEDIATION_SOURCE) return
        val decisionMaker = AdmonSdk.instance.mediation.getDecisionMaker() ?: return
        units.forEach { decisionMaker.sendRequestForAdUnit(it.name, "init") }
    }

    companion object {
        const val AD_UNIT_NAME = "AURW1"
        const val AD_TYPE = 7
        const val GAME_PLACEMENT = 6
        const val MEDIATION_SOURCE = 2
    }
}
