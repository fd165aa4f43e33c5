package audiomodel

import adunit.AdUnit2
import app.admon2.AdmonSdk

/**
 * The skippable audio ad units of the audio caching: Evtavio (mediation source 7, ad type 8).
 * The unit's name is the one the Evtavio callbacks report under (EvtavioManager, "AUSK1"); its id
 * is the Evtavio ad unit the SDK plays.
 */
class AudioAdSkippableModel {
    private val units: List<AdUnit2> by lazy {
        listOf(AdUnit2(AD_UNIT_NAME, AD_TYPE, GAME_PLACEMENT, AD_UNIT_ID, "audio_skippable", MEDIATION_SOURCE))
    }

    fun getAdUnits(): List<AdUnit2> = units

    fun getAdUnitForName(name: String): AdUnit2? = units.firstOrNull { it.name == name }

    /**
     * Once Evtavio has started, each unit is requested. Other sources are ignored.
     */
    suspend fun onSdkInitialized(mediationSource: Int) {
        if (mediationSource != MEDIATION_SOURCE) return
        val decisionMaker = AdmonSdk.instance.mediation.getDecisionMaker() ?: return
        units.forEach { decisionMaker.sendRequestForAdUnit(it.name, "init") }
    }

    companion object {
        const val AD_UNIT_NAME = "AUSK1"
        const val AD_UNIT_ID = "skippable_320x50"
        const val AD_TYPE = 8
        const val GAME_PLACEMENT = 6
        const val MEDIATION_SOURCE = 7
    }
}
