// Stand-in for the Evtavio audio-ad SDK's core (not served by any registry): its start-up options.
package com.evtavio.sdk

class EvtavioConfig private constructor(
    val onlySendContextualSignals: Boolean,
    val sendGeoLocation: Boolean,
    val forceTestAds: Boolean
) {
    class Builder {
        private var onlySendContextualSignals = false
        private var sendGeoLocation = false
        private var forceTestAds = false

        fun onlySendContextualSignals(value: Boolean) = apply { onlySendContextualSignals = value }
        fun sendGeoLocation(value: Boolean) = apply { sendGeoLocation = value }
        fun forceTestAds(value: Boolean) = apply { forceTestAds = value }
        fun build() = EvtavioConfig(onlySendContextualSignals, sendGeoLocation, forceTestAds)
    }
}
