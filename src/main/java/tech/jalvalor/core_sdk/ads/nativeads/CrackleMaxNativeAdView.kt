/*
 * A FrameLayout that renders a native ad through the AdConfig.sspMap entry keyed by ad.name,
 * adding the view that showMaxNativeAd returns. If there is no entry or the view is null, it stays
 * empty. Any exception is logged.
 */
package tech.jalvalor.core_sdk.ads.nativeads

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.annotation.Keep

import ads.fullscreen.AdConfig
import ads.fullscreen.ErrorLogger

import util.StackTraceHelper

@SuppressLint("ViewConstructor")
@Keep
class CrackleMaxNativeAdView : FrameLayout {

  constructor(
    context: Context,
    ad: CrackleNativeAd,
    mainView: View?,
    container: ViewGroup,
    mediaView: View?,
    clickableViews: List<View>
  ) : super(context) {
    try {
      // Only the map lookup is done under the lock; rendering happens after the lock is released.
      synchronized(AdConfig.sspMap) {
        AdConfig.sspMap[ad.name]
      }?.showMaxNativeAd(context, ad, mainView, container, mediaView, clickableViews)?.let {
        removeAllViews()
        addView(it)
      }
    } catch (e: Throwable) {
      ErrorLogger.log(
        StackTraceHelper.stackTraceLines(e, 10).joinToString("\n"),
        "MAX_NATIVE_RENDERING_EXCEPTION"
      )
    }
  }
}
