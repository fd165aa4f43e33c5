/*
 * An interstitial built from ad markup the caller supplies, with no bid request. load hands the
 * markup to loadDirect on an IO coroutine, and loadDirect receives this object. show opens
 * ShowInterstitial with vastData when a creative with media files is present, and sets
 * DirectShowCallback as the screen's callback.
 */
package tech.jalvalor.cracklertbsdk.ads

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.annotation.Keep
import com.safedk.android.utils.Logger
import ff.DirectShowCallback
import ff.loadDirect
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.jalvalor.cracklertbsdk.error.AdError
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialDirectAdListener
import tech.jalvalor.cracklertbsdk.vast.ShowInterstitial
import tech.jalvalor.cracklertbsdk.vast.VastData
import yf.ErrorReporter

class CrackleRtbInterstitialDirect @Keep constructor() {
    @JvmField
    var listener: CrackleRtbInterstitialDirectAdListener? = null
    @JvmField
    var vastData: VastData? = null
    @JvmField
    var activityRef: WeakReference<Activity>? = null
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    @Keep
    fun load(adm: String) {
        try {
            // load returns at once. The catch only covers launching the coroutine, so exceptions
            // thrown inside loadDirect do not reach it.
            CoroutineScope(
                Dispatchers.IO
            ).launch {
                loadDirect(this@CrackleRtbInterstitialDirect, adm)
            }
        } catch (_: Throwable) {
            listener?.onAdLoadFailed(AdError(900, "Undefined Error"))
        }
    }

    @Keep
    fun setListener(listener: CrackleRtbInterstitialDirectAdListener) {
        try {
            this.listener = listener
        } catch (_: Throwable) {

        }
    }

    @Keep
    fun show(activity: Activity) {
        try {
            // The check passes when the creative exists and its media file list is non-empty or
            // null, because isEmpty() != true is true for a null list. Example: a creative with an
            // empty list fails with error 401.
            if (vastData?.creative != null && vastData?.creative?.mediaFiles?.isEmpty() != true) {
                activityRef = WeakReference(activity)
                mainHandler.post {
                    startInterstitialActivity(activity, this)
                }
            } else {
                // Missing media is reported as a load failure with code 401, not as a display
                // failure, and the same code is sent to the VAST error URLs when there are any.
                listener?.onAdLoadFailed(AdError(401, "No media file"))
                vastData?.errorUrls?.let {
                    ErrorReporter.reportError(it, 401)
                }
            }
        } catch (_: Throwable) {
            // An exception while showing goes to onAdFailedToDisplay.
            listener?.onAdFailedToDisplay()
        }
    }

    private fun startInterstitialActivity(
        activity: Activity,
        ad: CrackleRtbInterstitialDirect
    ) {
        val intent = Intent(activity, ShowInterstitial::class.java)
        intent.putExtra("vast_data", ad.vastData)
        intent.putExtra("ORIENTATION", activity.baseContext.resources.configuration.orientation)
        // This replaces ShowInterstitial's static callback, which CrackleRtbInterstitialAd also
        // sets, so the ad shown last owns it.
        ShowInterstitial.callback = DirectShowCallback(ad)
        safedkStartActivity(activity, intent)
    }

    companion object {
        // Starts the activity through the SafeDK logging hook.
        @JvmStatic
        fun safedkStartActivity(activity: Activity, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            activity.startActivity(intent)
        }
    }
}
