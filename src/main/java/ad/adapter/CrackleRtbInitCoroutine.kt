/*
 * Initializes CrackleRtbSdk with the app's package name and wraps onInitialized in Utils. Any
 * thrown error is swallowed, so the caller gets no failure signal.
 */
package ad.adapter

import android.content.Context
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk

class CrackleRtbInitCoroutine(
    private val context: Context,
    private val onInitialized: () -> Unit
) {
    suspend fun initialize() = try {
        CrackleRtbSdk.init(
            context,
            context.packageName,
            Utils(onInitialized)
        )
    } catch (e: Throwable) {
        // Initialization failures are ignored
    }
}
