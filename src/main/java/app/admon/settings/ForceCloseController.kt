package app.admon.settings

import forceclose.ForceCloseButton

/**
 * The platform's force close, as the feature platform (UidApi) offers it: closes the full-screen
 * ad on screen by bringing the game's activity back to the front.
 */
object ForceCloseController {
    fun forceCloseAd() {
        ForceCloseButton.closeCurrentAd()
    }
}
