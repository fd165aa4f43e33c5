package com.evtavio.sdk.managers

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The SDK's ad UI. Only the banner WebView client lives here.
 */
class UiManager {

    /**
     * Keeps the banner markup inside its WebView: a navigation the user starts is a clickthrough
     * and opens outside the app instead.
     */
    class CustomWebViewClient(
        private val clickthroughManager: ClickthroughManager,
        private val context: Context,
        private val adUnitId: String
    ) : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val url = request?.url?.toString() ?: return false
            if (request?.hasGesture() != true) return false
            return clickthroughManager.openClickthrough(context, url, adUnitId)
        }
    }
}
