package app.admon2

/**
 * Hands out the platform implementations the SDK talks to.
 */
object PlatformProvider {
    /**
     * A new bridge on each call; every bridge reaches the same process-wide managers.
     */
    fun getAudioPlatform(): EvtaVioOdeeoApi = EvtaVioOdeeoBridge()
}
