// Stand-in for the Evtavio audio-ad SDK's core (not served by any registry): its start-up options.
package com.evtavio.sdk

class EvtavioConfig private constructor() {
    class Builder {
        fun onlySendContextualSignals(value: Boolean) = this
        fun sendGeoLocation(value: Boolean) = this
        fun forceTestAds(value: Boolean) = this
        fun build() = EvtavioConfig()
    }
}
