// Stand-in for the Odeeo audio-ad SDK (not served by any registry): data of an available ad.
package io.odeeo.sdk.callbackData

class AdData(private val eCPM: Double) {
    fun getECPM(): Double = eCPM
}
