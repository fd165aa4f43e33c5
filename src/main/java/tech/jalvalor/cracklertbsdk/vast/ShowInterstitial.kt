package tech.jalvalor.cracklertbsdk.vast

import android.app.Activity
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.annotation.Keep

/**
 * The full-screen player of an RTB ad: plays the first media file of the VAST data it is started
 * with (extra "vast_data"), with a close mark; a tap on the video opens the click-through page.
 * The ad that started it hears the show through the static callback.
 */
@Keep
class ShowInterstitial : Activity() {

    /** The show events of the ad on screen. */
    interface Callback {
        fun onShown()
        fun onClicked()
        fun onCompleted()
        fun onClosed()
        fun onFailed()
    }

    private var shownCallback: Callback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val current = callback
        @Suppress("DEPRECATION")
        val vast = intent.getParcelableExtra<VastData>("vast_data")
        val media = vast?.creative?.mediaFiles?.firstOrNull()
        if (media == null) {
            current?.onFailed()
            finish()
            return
        }
        shownCallback = current
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        val video = VideoView(this).apply {
            setVideoURI(Uri.parse(media))
            setOnCompletionListener { current?.onCompleted() }
            setOnClickListener {
                current?.onClicked()
                vast.creative.clickThrough?.let { url ->
                    runCatching { startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url))) }
                }
            }
        }
        root.addView(video, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        val close = TextView(this).apply {
            text = "\u2715"
            setTextColor(Color.WHITE)
            textSize = 24f
            setPadding(24, 24, 24, 24)
            setOnClickListener { finish() }
        }
        root.addView(close, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        setContentView(root)
        video.start()
        current?.onShown()
    }

    override fun onDestroy() {
        super.onDestroy()
        shownCallback?.onClosed()
        shownCallback = null
    }

    companion object {
        /** The callback of the ad being started; the last started ad's replaces any earlier one. */
        @JvmStatic
        var callback: Callback? = null
    }
}
