/*
 * Reads a key from the crackle_key manifest meta-data. If a key is found, it sets video muting
 * from adConfig and initializes InneractiveAdManager, whose completion callback runs
 * onInitialized.
 */
package ad.adapter

import android.content.Context
import android.content.pm.PackageManager
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import tech.jalvalor.core_sdk.core.SdkConfig

internal class FyberInitCoroutine(
    private val context: Context,
    private val adConfig: SdkConfig,
    private val onInitialized: () -> Unit
) {
    suspend fun initialize() {
        try {
            // The meta-data value is split on "~~~", and the text after "s6=" in the first part
            // containing it becomes the key; missing meta-data or no such part gives an empty key.
            val key = (context.packageManager?.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )?.metaData?.getString("crackle_key") ?: "")
                .split("~~~")
                .find { it.contains("s6=") }
                ?.substringAfter("s6=") ?: ""
            if (key.isNotEmpty()) {
                // Video is muted only when adConfig.d converts to 0.
                InneractiveAdManager.setMuteVideo(adConfig.d.toFloat() == 0F)
                InneractiveAdManager.initialize(context, key) {
                    onInitialized()
                }
            }
        } catch (e: Throwable) {
            // Initialization failures are ignored
        }
    }
}
