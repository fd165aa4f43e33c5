package ads.fullscreen

import java.util.concurrent.ConcurrentHashMap
import tech.jalvalor.core_sdk.core.AdUnitInfo

/**
 * Waterfall SSPs already asked for a unit stay out of its next rounds for the config's
 * sspBlockMillis (0, the default, blocks nothing).
 */
object SspBlockList {
    private val blockedUntil = ConcurrentHashMap<String, Long>()

    fun block(sspName: String, adUnitInfo: AdUnitInfo) {
        val millis = AdConfig.sdkConfig.sspBlockMillis
        if (millis > 0) blockedUntil["$sspName/${adUnitInfo.adUnitId}"] = System.currentTimeMillis() + millis
    }

    fun isBlocked(sspName: String, adUnitInfo: AdUnitInfo): Boolean {
        val until = blockedUntil["$sspName/${adUnitInfo.adUnitId}"] ?: return false
        return System.currentTimeMillis() < until
    }
}
