package audiomodel

import adunit.AdUnit2

/**
 * The skippable audio ad units of the audio caching: Evtavio (mediation source 7, ad type 8).
 * The unit's name is the one the Evtavio callbacks report under (EvtavioManager, "AUSK1"); its id
 * is the Evtavio ad unit the SDK plays. Once Evtavio has started, each unit is requested.
 */
class AudioAdSkippableModel : AudioAdModel(MEDIATION_SOURCE) {
    override fun createUnits(): List<AdUnit2> =
        listOf(AdUnit2(AD_UNIT_NAME, AD_TYPE, GAME_PLACEMENT, AD_UNIT_ID, "audio_skippable", MEDIATION_SOURCE))

    companion object {
        const val AD_UNIT_NAME = "AUSK1"
        const val AD_UNIT_ID = "skippable_320x50"
        const val AD_TYPE = 8
        const val GAME_PLACEMENT = 6
        const val MEDIATION_SOURCE = 7
    }
}
