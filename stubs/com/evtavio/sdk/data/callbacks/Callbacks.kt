// Stand-in for the Evtavio audio-ad SDK's core (not served by any registry): the data its
// callbacks hand out.
package com.evtavio.sdk.data.callbacks

enum class AdPlaybackStatus { STARTED, PAUSED, RESUMED, FINISHED, STOPPED, FAILED, SKIPPED, CANCELED }

/** The ad about to play: its ad unit and its length in milliseconds. */
data class EvtavioAdData(val adUnitId: String, val durationMs: Long)

/** The eCPM (USD per thousand impressions) paid for an impression. */
data class EvtavioAdEcpm(val adUnitId: String, val ecpm: Float)

/** The position of the playing ad in its sequence (1-based). */
data class EvtavioAdSequence(val index: Int, val count: Int)
