/*
 * Serializable record of a puzzle clear, with a mutable interstitial-shown flag.
 */
package app.valvotia

import kotlinx.serialization.Serializable

@Serializable
data class PuzzleClearData(
    val puzzleClearType: String,
    val puzzleClearTime: Long,
    var isInterstitialShown: Boolean,
)
