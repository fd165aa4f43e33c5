package rf

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import tech.jalvalor.cracklertbsdk.error.AdError

/**
 * Renders an RTB banner's HTML markup in a web view of its own, with the page scripts the banner
 * was made with appended; onRendered gets the view, onError a markup that cannot be shown. A link
 * the ad opens counts as its click (onClick).
 */
class BidManager(
    private val context: Context,
    private val onRendered: (WebView) -> Unit,
    private val onError: (AdError) -> Unit,
    private val scripts: List<String>,
) {
    private var webView: WebView? = null
    var onClick: () -> Unit = {}

    @SuppressLint("SetJavaScriptEnabled")
    fun render(adm: String) {
        if (adm.isBlank()) {
            onError(AdError(401, "No ad markup"))
            return
        }
        val view = webView ?: WebView(context).also { webView = it }
        view.settings.javaScriptEnabled = true
        view.webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                onClick()
                return false
            }
        }
        val page = adm + scripts.filter { it.isNotBlank() }.joinToString("") { "<script>$it</script>" }
        view.loadDataWithBaseURL(null, page, "text/html", "utf-8", null)
        onRendered(view)
    }

    fun destroy() {
        webView?.destroy()
        webView = null
    }
}

/** Tears the banner's web view down (on the main thread). */
suspend fun destroyBidManager(bidManager: BidManager) {
    bidManager.destroy()
}
