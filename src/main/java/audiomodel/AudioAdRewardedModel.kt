package audiomodel

import ad.util.AppKeyProvider
import adunit.AdUnit2
import app.admon2.AdmonSdk

/**
 * The rewarded audio ad units of the audio caching: Odeeo rewarded audio-icon ads (mediation
 * source 2, ad type 7). The placement id is Odeeo's staging or production one, by test mode (as
 * for the logo ads); it is read when a unit is first needed. Once Odeeo has started, each unit is
 * requested.
 */
class AudioAdRewardedModel : AudioAdModel(MEDIATION_SOURCE) {
    override fun createUnits(): List<AdUnit2> {
        val placementId = if (AdmonSdk.instance.admonConfig.testMode()) {
            AppKeyProvider.odeeoPlacementIdStaging()
        } else {
            AppKeyProvider.odeeoPlacementIdProd()
        }
        return listOf(AdUnit2(AD_UNIT_NAME, AD_TYPE, GAME_PLACEMENT, placementId, "audio_rewarded", MEDIATION_SOURCE))
    }

    companion object {
        const val AD_UNIT_NAME = "AURW1"
        const val AD_TYPE = 7
        const val GAME_PLACEMENT = 6
        const val MEDIATION_SOURCE = 2
    }
}
