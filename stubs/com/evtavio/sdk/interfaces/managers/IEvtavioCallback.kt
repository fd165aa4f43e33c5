// Stand-in for the Evtavio audio-ad SDK's core (not served by any registry): the app's listener.
package com.evtavio.sdk.interfaces.managers

import com.evtavio.sdk.data.callbacks.AdPlaybackStatus
import com.evtavio.sdk.data.callbacks.EvtavioAdData
import com.evtavio.sdk.data.callbacks.EvtavioAdEcpm
import com.evtavio.sdk.data.callbacks.EvtavioAdSequence
import com.evtavio.sdk.data.enums.FailureReason
import com.evtavio.sdk.data.enums.InitializationStatus
import com.evtavio.sdk.data.enums.PauseAdEnum

interface IEvtavioCallback {
    fun onAdClicked(adUnitId: String)
    fun onAdDataAvailable(adData: EvtavioAdData)
    fun onAdFailed(adUnitId: String, failureReason: FailureReason)
    fun onAdPaid(evtavioAdEcpm: EvtavioAdEcpm)
    fun onAdPlaybackPaused(pauseReason: PauseAdEnum)
    fun onAdPlaybackStatusChanged(sequence: EvtavioAdSequence?, status: AdPlaybackStatus)
    fun onSDKInitialized(status: InitializationStatus)
}
