/*
 * Reads the MBridge key from the app manifest and, when one is found, initializes the MBridge SDK
 * with MbInitStatusListener. It applies the consent choice as do-not-track, and marks the SDK
 * initialized at once when the config timeout is zero. A missing key skips all of this, and any
 * exception is swallowed by runCatching.
 */
package ad.adapter

import android.content.Context
import android.content.pm.PackageManager
import com.mbridge.msdk.out.MBridgeSDKFactory
import tech.jalvalor.core_sdk.core.SdkConfig

class SdkInitTask(
    private val context: Context,
    private val config: SdkConfig
) {

    fun load() {
        runCatching {
            // Manifest meta-data "crackle_key" holds "~~~"-separated entries; the MBridge one starts with "s5="
            val parts = (context.packageManager?.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )?.metaData?.getString("crackle_key") ?: "").split("~~~")
            val adKey = parts.find {
                it.contains("s5=")
            }?.substringAfter("s5=") ?: ""
            if (adKey.isNotEmpty()) {
                MBridgeSDKFactory.getMBridgeSDK().apply {
                    val map = getMBConfigurationMap(adKey, "YOUR_MBRIDGE_APP_KEY")
                    init(map, context, MbInitStatusListener())
                    config.consent?.run {
                        // Consent true turns do-not-track off; null consent skips the call.
                        setDoNotTrackStatus(context, !this)
                    }
                    if (config.timeout.toFloat() == 0f) {
                        AdStateHolder.sdkInitialized.set(true)
                    }
                }
            }
        }
    }
}
