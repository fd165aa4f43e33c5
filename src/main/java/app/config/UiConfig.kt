package app.config

/**
 * The game's resources for one Evtavio banner UI: the layout put over the game and the ids of the
 * views in it (skip text, countdown text, banner container).
 */
data class UiConfig(
    private val evtaVioBannerUi: Int,
    private val adSkip: Int,
    private val adTimerRectangle: Int,
    private val adRectangle: Int
) {
    fun getEvtaVioBannerUi(): Int = evtaVioBannerUi

    fun getAdSkip(): Int = adSkip

    fun getAdTimerRectangle(): Int = adTimerRectangle

    fun getAdRectangle(): Int = adRectangle
}
