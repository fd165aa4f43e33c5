// Stand-in for the Evtavio audio-ad SDK's core (not served by any registry): the data its
// callbacks hand out.
package com.evtavio.sdk.data.callbacks

enum class AdPlaybackStatus { STARTED, PAUSED, RESUMED, FINISHED, STOPPED, FAILED, SKIPPED, CANCELED }

/** The ad about to play. */
class EvtavioAdData

/** The eCPM (USD per thousand impressions) paid for an impression. */
class EvtavioAdEcpm(val ecpm: Float)

/** The position of the playing ad in its sequence. */
class EvtavioAdSequence
