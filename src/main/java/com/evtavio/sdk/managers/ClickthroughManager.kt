package com.evtavio.sdk.managers

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens an ad's clickthrough URL outside the app and tells the listener which ad unit was clicked.
 */
class ClickthroughManager(private val onClickthrough: (adUnitId: String) -> Unit = {}) {

    /**
     * Returns false when no app can open the URL.
     */
    fun openClickthrough(context: Context, url: String, adUnitId: String): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            onClickthrough(adUnitId)
            true
        } catch (e: Exception) {
            false
        }
    }
}
