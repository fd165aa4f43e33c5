// Stand-in for the Odeeo audio-ad SDK (not served by any registry): an ad unit's listener.
package io.odeeo.sdk

import io.odeeo.sdk.callbackData.AdData
import io.odeeo.sdk.callbackData.ImpressionData

interface AdListener {
    fun onAvailabilityChanged(status: Boolean, adData: AdData)
    fun onClick()
    fun onClose(adResultData: AdUnit.CloseReason)
    fun onImpression(data: ImpressionData)
    fun onMute(isMuted: Boolean)
    fun onPause(reason: AdUnit.StateChangeReason)
    fun onResume(reason: AdUnit.StateChangeReason)
    fun onReward(value: Float)
    fun onRewardedPopupAppear()
    fun onRewardedPopupClosed(reason: AdUnit.CloseReason)
    fun onShow()
    fun onShowFailed(placementID: String, reason: AdUnit.ErrorShowReason, error: String?)
}
