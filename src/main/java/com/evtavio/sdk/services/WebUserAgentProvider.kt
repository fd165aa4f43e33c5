/*
 * Supplies the platform's default WebView user agent, looked up once and cached in the companion
 * object for the process.
 */
package com.evtavio.sdk.services

import android.content.Context
import android.webkit.WebSettings
import com.evtavio.sdk.interfaces.utility.IAMDebug

class WebUserAgentProvider {

    companion object {

        private var cachedUserAgent: String? = null

        fun getWebUserAgent(context: Context, amDebug: IAMDebug): String {
            if (cachedUserAgent == null) {
                // A failure is logged and the fallback value is cached as well, so the lookup is
                // not retried.
                cachedUserAgent = try {
                    WebSettings.getDefaultUserAgent(context)
                } catch (e: Exception) {
                    amDebug.log("Failed to get default user agent: ${e.message}")
                    ""
                }
            }
            return cachedUserAgent!!
        }
    }
}
