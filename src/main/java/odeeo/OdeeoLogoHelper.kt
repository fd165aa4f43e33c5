package odeeo

import ad.util.Logger2
import ads.logo.LogoPositioner
import io.odeeo.sdk.AdUnit

/**
 * Maps a game's logo position variant to a place on the screen (percent of width and height, see
 * LogoPositioner). Every game uses the same places so far; an unknown variant gets variant 0.
 */
object OdeeoLogoHelper {
    private val positions = mapOf(
        0 to Pair(4, 78),   // bottom left
        1 to Pair(80, 78),  // bottom right
        2 to Pair(4, 12),   // top left
        3 to Pair(80, 12)   // top right
    )

    private val logoPositioner = LogoPositioner()

    fun getLogoPosition(gameId: Int, logoPosition: Int): Pair<Int, Int> {
        return positions[logoPosition] ?: positions.getValue(0)
    }

    fun setLogoPosition(adUnit: AdUnit, gameId: Int, logoPosition: Int) {
        val (x, y) = getLogoPosition(gameId, logoPosition)
        Logger2.d("Audio:", "Odeeo: game $gameId logo position $logoPosition -> ($x%, $y%)")
        logoPositioner.setLogoPosition(adUnit, x, y)
    }
}
