// Stand-in for the Odeeo audio-ad SDK (not served by any registry): data of one impression.
package io.odeeo.sdk.callbackData

class ImpressionData(private val payableAmount: Double) {
    fun getPayableAmount(): Double = payableAmount
}
