/*
 * Shows a countdown X button over the ad activity and, once the countdown ends, lets a tap close
 * the ad by relaunching the game's own activity. showForceCloseXButton resolves the layout IDs and
 * hands off to addXButton on the UI thread, which inflates the view, attaches it and starts the
 * countdown coroutine. countdown sets isCountDownOver, which onXButtonClick checks before calling
 * closeCurrentAd. onAdHiddenNative resets the shared state, cancels the coroutine and detaches the
 * view. All state lives in this singleton, and didForceCloseAd records the outcome for
 * getDidForceCloseAdNative.
 */
package forceclose

import ad.util.Logger2
import app.admon2.ActivityHolder
import app.admon2.AdmonSdk
import app.admon2.ForceCloseLayoutIds
import app.admon2.ForceCloseViewIds
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.safedk.android.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import adunit.AdUnit2

object ForceCloseButton {
    /**
     * Held weakly so the singleton does not keep the ad activity's view alive after that activity
     * is gone; removeXButton clears it.
     */
    private var buttonRef: WeakReference<View>? = null
    /**
     * Only countdown sets this to true when it finishes, and closeCurrentAd and onAdHiddenNative
     * set it back to false, so a tap works only after a full countdown in the current showing.
     */
    private var isCountDownOver = false
    private var didForceCloseAd = 2 //0 for ad is not force closed and not the first opportunity, 1 for ad is force closed, 2 for ad is not showing
    /**
     * Kept so onAdHiddenNative can cancel a countdown that is still running when the ad goes away.
     */
    private var countdownJob: Job? = null

    fun closeCurrentAd(){
        // This is the game's activity, not the lastAdActivity the button is attached to; Flutter
        // games use the Flutter activity instead.
        var activity: Context? = ActivityHolder.instance.activity
        if (AdmonSdk.getInstance().admonConfig.isGameOnFlutterActivity) {
            activity = ActivityHolder.instance.flutterActivity
        }

        if(activity == null){
            Logger2.e("Feature:", "mediation log: ForceCloseButton: activity is null can't close current ad")
            return
        }

        try {
            // Targeting the activity's own class with CLEAR_TOP and SINGLE_TOP brings the existing
            // instance forward and finishes the activities stacked above it in its task, such as
            // the ad. NEW_TASK is required because the start goes through the application context.
            val launchIntent = Intent(activity.applicationContext, activity.javaClass)
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            launchIntent.action = Intent.ACTION_MAIN
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            activity.applicationContext?.let { context ->
                safedkStartActivity(context, launchIntent)
            }
            Logger2.d("Feature:", "mediation log: ForceCloseButton: ad is closed")
            AdmonSdk.getInstance().featureController.getForceCloseV2().trackForceCloseAttempt()
            isCountDownOver = false
            // A close started by the X button keeps 1, which onXButtonClick sets just before this
            // call; any other successful close records 0.
            didForceCloseAd = if(didForceCloseAd == 1) 1 else 0
        } catch (e: Exception) {
            Logger2.e("Feature:", "mediation log: ForceCloseButton: Error closing ad: ${e.message}")
        }
    }

    private fun removeXButton(){
        // Must run on the UI thread because it detaches a view from its parent, so callers post it
        // with runOnUiThread.
        buttonRef?.get()?.let { button ->
            (button.parent as? ViewGroup)?.removeView(button)
        }
        buttonRef = null
    }

    private fun onXButtonClick(view: View) {
        // Taps made during the countdown do nothing beyond the log line below.
        if(isCountDownOver){
            didForceCloseAd = 1
            closeCurrentAd()
        }
        Logger2.d("Feature:", "forceCloseButton: Button is clicked - isCountDownOver: $isCountDownOver")
    }

    fun getDidForceCloseAdNative(): Int{
        return didForceCloseAd
    }

    fun onAdHiddenNative(){
        // Returns before any reset when no activity is held, because the view removal has to be
        // posted to an activity's UI thread.
        val activity = ActivityHolder.instance.activity ?: return
        didForceCloseAd = 2
        isCountDownOver = false
        countdownJob?.cancel()
        countdownJob = null

        activity.runOnUiThread { removeXButton() }
    }

    fun showForceCloseXButton(countDown: Int, adUnit: AdUnit2, positionNumber: Int) {
        Logger2.d("Feature:", "forceCloseButton: Starting showForceCloseXButton with countDown: $countDown")
        // The button is attached to the activity showing the ad, not to the game activity.
        var activity = ActivityHolder.instance.lastAdActivity


        if (activity == null) {
            Logger2.e("Feature:", "forceCloseButton: Activity is null, cannot show X button")
            return
        }

        val buttonLayoutId = ForceCloseLayoutIds.layout
        val progressBarId = ForceCloseViewIds.progressBar
        val textViewId = ForceCloseViewIds.textView
        val buttonId = ForceCloseViewIds.button
        // A zero ID means no UI is configured. The progress bar and text view IDs may be zero, and
        // addXButton then skips those views.
        if (buttonLayoutId == 0 || buttonId == 0) {
            Logger2.e("Feature:", "forceCloseButton: No valid UI layout ID found, please Add Ui Config for ForceCloseXButton in this game")
            return
        }

        Logger2.d("Feature:", "forceCloseButton: UI IDs - layout: $buttonLayoutId, progressBar: $progressBarId, textView: $textViewId")

        // Centred horizontally at the top and pushed down by the configured top margin in pixels.
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
            topMargin = AdmonSdk.getInstance().admonConfig.xButtonPositionFromTop
        }

        // Inflating the view and calling addContentView must happen on the UI thread.
        activity.runOnUiThread {
            addXButton(activity, buttonLayoutId, progressBarId, textViewId, buttonId, countDown, params, adUnit, positionNumber)
        }
    }

    /**
     * Any exception is caught and logged, leaving no button on screen. This includes the non-null
     * assertion failing when buttonId is not in the inflated layout.
     */
    private fun addXButton(activity: Activity, buttonLayoutId: Int, progressBarId: Int, textViewId: Int, buttonId: Int, countDown: Int, params: FrameLayout.LayoutParams, adUnit: AdUnit2, positionNumber: Int) {
        try{
            // Inflate the layout
            val view = activity.layoutInflater.inflate(buttonLayoutId, null)

            // Find button and progress bar
            view.findViewById<View>(buttonId)!!.setOnClickListener { onXButtonClick(it) }

            val progressBar = progressBarId.takeIf { it != 0 }?.let { view.findViewById<ProgressBar>(it) }
            val textView = textViewId.takeIf { it != 0 }?.let { view.findViewById<TextView>(it) }

            // The bar counts in percent from full to empty, and countdown scales the remaining
            // seconds onto 0..100.
            progressBar?.max = 100
            progressBar?.progress = 100;
            textView?.text = countDown.toString()

            // The view is attached and the countdown started only while appPause is set; otherwise
            // the inflated view is dropped and isCountDownOver stays false.
            if(AdmonSdk.getInstance().applicationData.appPause) {
                activity.addContentView(view, params)
                buttonRef = WeakReference(view)
                Logger2.d("Feature:", "forceCloseButton: Custom view added to activity")
                AdmonSdk.getInstance().featureController.getForceCloseV2().trackXButtonView(adUnit, positionNumber)
                // Runs on the main dispatcher because countdown updates views, and the job is
                // stored so onAdHiddenNative can cancel it.
                countdownJob = CoroutineScope(Dispatchers.Main).launch {
                    countdown(countDown, progressBar, textView)
                }
                Logger2.d("Feature:", "mediation log: forceCloseButton: X button countdown started")
            }
        } catch (e: Exception) {
            Logger2.e("Feature:", "forceCloseButton: Error showing X button: ${e.message}")
        }
    }

    /**
     * Ticks once a second. For countDown 5 the progress goes 80, 60, 40, 20, 0 while the text
     * shows 4 down to 0; after one last one-second wait the text becomes x and taps start to work,
     * about 5 seconds in all. A countDown of zero or less skips the loop and unlocks at once, so
     * the division never divides by zero.
     */
    private suspend fun countdown(countDown: Int, progressBar: ProgressBar?, textView: TextView?) {
        var n = countDown

        while (n > 0) {
            n--
            progressBar?.progress = (n * 100) / countDown
            textView?.text = n.toString()

            delay(1000L)
        }

        textView?.text = "x"
        isCountDownOver = true
        Logger2.d("Feature:", "mediation log: forceCloseButton: X button countdown ended")
    }

    // Starts the activity through SafeDK's logged call path
    private fun safedkStartActivity(context: Context, intent: Intent?) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
        // A null intent is dropped without starting anything or throwing.
        if (intent == null) {
            return
        }
        context.startActivity(intent)
    }

}
