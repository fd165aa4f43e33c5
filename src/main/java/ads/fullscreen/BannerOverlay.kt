package ads.fullscreen

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import tech.jalvalor.core_sdk.core.EventBatch
import tech.jalvalor.core_sdk.core.SdkSetup

/**
 * The SDK's overlay on a banner of an outside network (one that shows no ad mark of its own): a
 * small "Ad" mark in the top-left corner of the banner's container.
 */
suspend fun renderBanner(context: Context, container: ViewGroup, sspName: String) {
    val mark = TextView(context).apply {
        text = "Ad"
        textSize = 9f
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.argb(128, 0, 0, 0))
        tag = "crackle_ad_mark_$sspName"
    }
    val params = FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START
    )
    container.addView(mark, params)
}

/**
 * After start: the events earlier sessions left unsent go to the server, when the server wants
 * them.
 */
suspend fun postInitEvents(context: Context, setup: SdkSetup) {
    if (!AdEventTracker.eventConfig.enabled) return
    if (setup.postEvents(AdLoadCallbacks.eventBatch)) {
        AdLoadCallbacks.eventBatch = EventBatch()
    }
}
