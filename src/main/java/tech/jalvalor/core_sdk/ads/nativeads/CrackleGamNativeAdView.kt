/*
 * Holds native ads that are ready to render and binds each one to a responseId the first time it
 * is shown. cacheNativeAd holds unbound (loader, ad) pairs. showNativeAd takes the oldest one and
 * moves it into nativeAdView under the id, so later calls for that id reuse the same ad.
 * destroyNativeAd removes the entry and destroys its loader. Failures are logged and never thrown
 * to the caller.
 */
package tech.jalvalor.core_sdk.ads.nativeads

import android.annotation.SuppressLint
import android.content.Context
import android.widget.FrameLayout

import androidx.annotation.Keep

import ads.fullscreen.ErrorLogger

import util.StackTraceHelper

import java.util.concurrent.ConcurrentLinkedQueue

import tech.jalvalor.core_sdk.ads.CrackleAdLoader

@SuppressLint("ViewConstructor")
@Keep
object CrackleGamNativeAdView {

  /**
   * This is a FIFO queue of pairs not yet tied to a responseId. It is internal, so other code in
   * the module can add to it.
   */
  internal val cacheNativeAd = ConcurrentLinkedQueue<Pair<CrackleAdLoader?, CrackleNativeAd?>>()
  /**
   * Entries are looked up with a linear scan. showNativeAd adds an entry only when none exists for
   * the id.
   */
  private val nativeAdView = ConcurrentLinkedQueue<Pair<String, Pair<CrackleAdLoader?, CrackleNativeAd?>>>()

  @Keep
  fun destroyNativeAd(responseId: String) {
    try {
      var destroyableNativeAdLoader: Pair<CrackleAdLoader?, CrackleNativeAd?>? = null

      synchronized(nativeAdView) {
        val item = nativeAdView.firstOrNull { it.first == responseId }
        if (item != null) {
          nativeAdView.remove(item)
          destroyableNativeAdLoader = item.second
        }
      }

      // destroy runs outside the lock, so the lock guards only the removal. An unknown id does
      // nothing.
      destroyableNativeAdLoader?.first?.destroy()
    } catch (e: Throwable) {
      ErrorLogger.log(
        StackTraceHelper.stackTraceLines(e, 10).joinToString("\n"),
        "GAM_NATIVE_DESTROY_EXCEPTION"
      )
    }
  }

  @Keep
  fun showNativeAd(
    context: Context,
    responseId: String,
    crackleNativeAdViewBinder: CrackleNativeAdViewBinder
  ): FrameLayout {
    // The frame is always returned, and it stays empty when no ad exists or rendering throws.
    val frameLayout = FrameLayout(context)

    try {
      var showableNativeAdLoader: Pair<CrackleAdLoader?, CrackleNativeAd?>? = null
      // The lookup and the poll happen in one critical section, with the locks taken in the order
      // nativeAdView then cacheNativeAd. This keeps two calls for the same id from each taking a
      // different cached ad.
      synchronized(nativeAdView) {
        val item = nativeAdView.firstOrNull() { it.first == responseId }
        showableNativeAdLoader = item?.second

        if (showableNativeAdLoader == null) {
          synchronized(cacheNativeAd) {
            cacheNativeAd.poll()?.let {
              nativeAdView.add(Pair(responseId, it))
              showableNativeAdLoader = it
            }
          }
        }
      }

      if (showableNativeAdLoader != null) {
        // If the pair's ad is null, this cast throws, and the catch below logs it as a rendering
        // exception.
        val view = CrackleNativeAdView(
          context, showableNativeAdLoader!!.second as CrackleNativeAd,
          crackleNativeAdViewBinder
        )

        frameLayout.removeAllViews()
        frameLayout.addView(view)
      } else {
        // Both the map and the cache were empty, so only the responseId is logged.
        ErrorLogger.log(
          responseId,
          "GAM_NATIVE_AD_NOT_EXIST_EXCEPTION"
        )
      }
    } catch (exp: Throwable) {
      ErrorLogger.log(
        StackTraceHelper.stackTraceLines(exp, 10).joinToString("\n"),
        "GAM_NATIVE_RENDERING_EXCEPTION"
      )
    }

    return frameLayout
  }
}
