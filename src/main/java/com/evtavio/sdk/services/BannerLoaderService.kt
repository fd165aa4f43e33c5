/*
 * Renders an ad's companion banner into a container view and reports the outcome through a
 * BannerLoadResult callback. HTML markup goes into a WebView, an image URL is loaded with Glide
 * (animated when the mime type is GIF), and a missing banner shows the caller's fallback drawable.
 * loadBanner is the entry point, and it and each loader return without calling back once
 * onAdCompleted reports true. Image loads finish asynchronously; on failure the fallback is shown,
 * turned into a bitmap by drawableToBitmap, and error 600 is recorded. The isCancelled flag is
 * shared by every pending Glide target and is cleared at the start of each loadBanner call.
 */
package com.evtavio.sdk.services

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import com.evtavio.sdk.data.responses.AdCompanionBanner
import com.evtavio.sdk.managers.ClickthroughManager
import com.evtavio.sdk.managers.UiManager
import com.evtavio.sdk.services.exceptionhandler.ErrorHandler
import com.evtavio.sdk.services.exceptionhandler.UnknownError
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

class BannerLoaderService(
    private val context: Context,
    private val errorHandler: ErrorHandler,
    private val clickthroughManager: ClickthroughManager
) {

    /**
     * Checked by the Glide targets before they touch the view or call back; within this class it
     * is only ever set, to false, by resetCancellationState.
     */
    private var isCancelled: Boolean = false

    /**
     * Fills the parent and stretches the image to its bounds with FIT_XY, so aspect ratio is not
     * kept.
     */
    private fun createImageView(): ImageView {
        return ImageView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            scaleType = ImageView.ScaleType.FIT_XY
            isClickable = false
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    private fun createWebView(adUnitId: String): WebView {
        return WebView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

            settings.apply {
                javaScriptEnabled = true
                useWideViewPort = true
                loadWithOverviewMode = true
                // A text zoom of 100 and an initial scale of 100 keep the banner at its designed
                // size whatever the user's font scale.
                textZoom = 100
                allowContentAccess = false
                allowFileAccess = false
                domStorageEnabled = false
            }

            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            setInitialScale(100)

            webViewClient = UiManager.CustomWebViewClient(clickthroughManager, context, adUnitId)

            // Consume move events so the banner content cannot be scrolled
            setOnTouchListener { _, event ->
                event?.action == android.view.MotionEvent.ACTION_MOVE
            }
        }
    }

    private fun isGifMimeType(mimeType: String?): Boolean {
        // The match ignores case, so "IMAGE/GIF" counts, and a null mime type gives false.
        return mimeType?.equals("image/gif", ignoreCase = true) == true
    }

    private fun loadHtmlBanner(
        htmlString: String,
        container: ViewGroup?,
        adUnitId: String,
        onAdCompleted: () -> Boolean,
        callback: (BannerLoadResult) -> Unit
    ) {
        if (onAdCompleted()) {
            return
        }

        val webView = createWebView(adUnitId)
        // With a null base URL, relative links in the markup have nothing to resolve against.
        webView.loadDataWithBaseURL(null, htmlString, "text/html", "UTF-8", null)

        // A null container leaves the view detached, yet the callback below still fires.
        container?.apply {
            removeAllViews()
            addView(webView)
            visibility = View.VISIBLE
        }

        // Success is reported as soon as the view is added, before the page finishes loading, and
        // it carries no bitmap.
        callback.invoke(BannerLoadResult.Success(null))
    }

    private fun loadImageBanner(
        imageUrl: String?,
        mimeType: String?,
        container: ViewGroup?,
        fallbackDrawable: Drawable?,
        onAdCompleted: () -> Boolean,
        callback: (BannerLoadResult) -> Unit
    ) {
        if (onAdCompleted()) {
            return
        }

        val imageView = createImageView()
        container?.apply {
            removeAllViews()
            addView(imageView)
            visibility = View.VISIBLE
        }

        // Any other or null mime type takes the static path.
        if (isGifMimeType(mimeType)) {
            loadGifImage(imageUrl, imageView, fallbackDrawable, onAdCompleted, callback)
        } else {
            loadStaticImage(imageUrl, imageView, fallbackDrawable, onAdCompleted, callback)
        }
    }

    private fun loadStaticImage(
        imageUrl: String?,
        imageView: ImageView?,
        fallbackDrawable: Drawable?,
        onAdCompleted: () -> Boolean,
        callback: (BannerLoadResult) -> Unit
    ) {
        // Captured by the target below, so after a failure both a late onResourceReady and a
        // repeated onLoadFailed are ignored, and the failure callback fires only once.
        var hasFailedOnce = false

        Glide.with(context)
            .load(imageUrl)
            .into(object : CustomTarget<Drawable>() {
                override fun onResourceReady(
                    resource: Drawable,
                    transition: Transition<in Drawable>?
                ) {
                    if (isCancelled || onAdCompleted()) {
                        return
                    }
                    if (hasFailedOnce) {
                        return
                    }

                    imageView?.apply {
                        setImageDrawable(resource)
                        visibility = View.VISIBLE
                    }

                    // Only a BitmapDrawable yields a bitmap; any other drawable type reports
                    // Success(null).
                    val bitmap = (resource as? BitmapDrawable)?.bitmap
                    callback.invoke(BannerLoadResult.Success(bitmap))
                }

                override fun onLoadCleared(placeholder: Drawable?) {}

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    if (isCancelled || onAdCompleted()) {
                        return
                    }
                    if (hasFailedOnce) {
                        return
                    }

                    hasFailedOnce = true

                    // Clears this view's Glide request before the fallback drawable is placed on
                    // it.
                    imageView?.let { Glide.with(context).clear(it) }

                    if (imageView != null) {
                        loadFallbackBanner(imageView, fallbackDrawable, callback)
                    } else {
                        val fallbackBitmap = fallbackDrawable?.let { drawableToBitmap(it) }
                        callback.invoke(BannerLoadResult.Fallback(fallbackBitmap))
                    }

                    // Recorded after the callback has already run.
                    errorHandler.recordError(UnknownError(600, "Failed to load image"))
                }
            })
    }

    private fun loadGifImage(
        imageUrl: String?,
        imageView: ImageView?,
        fallbackDrawable: Drawable?,
        onAdCompleted: () -> Boolean,
        callback: (BannerLoadResult) -> Unit
    ) {
        var hasFailedOnce = false

        Glide.with(context)
            .asGif()
            .load(imageUrl)
            .into(object : CustomTarget<GifDrawable>() {
                override fun onResourceReady(
                    resource: GifDrawable,
                    transition: Transition<in GifDrawable>?
                ) {
                    if (isCancelled || onAdCompleted() || hasFailedOnce) {
                        return
                    }

                    imageView?.apply {
                        setImageDrawable(resource)
                        visibility = View.VISIBLE
                        // GIF drawables do not animate until started.
                        resource.start()
                    }

                    // Success carries a bitmap of the fallback drawable, not a frame of the GIF,
                    // and null when no fallback was given.
                    val bitmap = fallbackDrawable?.let { drawableToBitmap(it) }
                    callback.invoke(BannerLoadResult.Success(bitmap))
                }

                override fun onLoadCleared(placeholder: Drawable?) {}

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    if (isCancelled || onAdCompleted()) {
                        return
                    }
                    if (hasFailedOnce) {
                        return
                    }

                    hasFailedOnce = true

                    imageView?.let { Glide.with(context).clear(it) }

                    if (imageView != null) {
                        loadFallbackBanner(imageView, fallbackDrawable, callback)
                    } else {
                        val fallbackBitmap = fallbackDrawable?.let { drawableToBitmap(it) }
                        callback.invoke(BannerLoadResult.Fallback(fallbackBitmap))
                    }

                    errorHandler.recordError(UnknownError(600, "Failed to load gif image"))
                }
            })
    }

    private fun loadFallbackBanner(
        imageView: ImageView,
        fallbackDrawable: Drawable?,
        callback: (BannerLoadResult) -> Unit
    ) {
        // A null fallback clears any image the view was showing.
        imageView.setImageDrawable(fallbackDrawable)
        imageView.visibility = View.VISIBLE

        if (fallbackDrawable == null) {
            callback.invoke(BannerLoadResult.Fallback(null))
            return
        }

        val bitmap = drawableToBitmap(fallbackDrawable)
        callback.invoke(BannerLoadResult.Fallback(bitmap))
    }

    /**
     * Taken when there is no banner at all, so the fallback appears without any network request.
     */
    private fun loadFallBackBannerImmediately(
        container: ViewGroup?,
        fallbackDrawable: Drawable?,
        onAdCompleted: () -> Boolean,
        callback: (BannerLoadResult) -> Unit
    ) {
        if (onAdCompleted()) {
            return
        }
        val imageView = createImageView()
        container?.apply {
            removeAllViews()
            addView(imageView)
            visibility = View.VISIBLE
        }
        loadFallbackBanner(imageView, fallbackDrawable, callback)
    }

    private fun resetCancellationState() {
        isCancelled = false
    }

    internal fun loadBanner(
        companionBanner: AdCompanionBanner?,
        adUnitId: String,
        container: ViewGroup?,
        fallbackDrawable: Drawable?,
        onAdCompleted: () -> Boolean,
        callback: (BannerLoadResult) -> Unit
    ) {
        if (onAdCompleted()) {
            return
        }

        // Cleared before dispatch so this load's targets are not blocked by an earlier flag.
        resetCancellationState()

        // Branch order sets priority: markup beats url, so a banner with both renders as HTML. A
        // non-null banner with neither gets Failed, while a null banner shows the fallback.
        when {
            companionBanner?.markup != null -> {
                loadHtmlBanner(companionBanner.markup, container, adUnitId, onAdCompleted, callback)
            }

            companionBanner?.url != null -> {
                loadImageBanner(
                    companionBanner.url,
                    companionBanner.mimeType,
                    container,
                    fallbackDrawable,
                    onAdCompleted,
                    callback
                )
            }

            companionBanner == null -> {
                loadFallBackBannerImmediately(container, fallbackDrawable, onAdCompleted, callback)
            }

            else -> {
                callback.invoke(BannerLoadResult.Failed("No banner content available"))
            }
        }
    }

    /**
     * Returns the drawable's own bitmap when it has one. Otherwise it draws into a new ARGB_8888
     * bitmap of intrinsic size, for example 320x50, or 1x1 when either dimension is not positive.
     */
    fun drawableToBitmap(drawable: Drawable): Bitmap? {
        if (drawable is BitmapDrawable && drawable.bitmap != null) {
            return drawable.bitmap
        }

        val bitmap = if (drawable.intrinsicWidth > 0 && drawable.intrinsicHeight > 0) {
            Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888
            )
        } else {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }

        val canvas = Canvas(bitmap)
        // This changes the bounds of the caller's drawable, not a copy.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

}
