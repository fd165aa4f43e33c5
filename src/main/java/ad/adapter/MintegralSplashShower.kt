/*
 * Shows a loaded Mintegral splash ad. It checks the cached data shape, adds a new RelativeLayout
 * to the activity's content view and installs a MintegralSplashShowListener on the handler. It
 * then shows the splash into that container. Any error clears the shared loading flag and is
 * reported as a show failure.
 */
package ad.adapter

import android.app.Activity
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.mbridge.msdk.out.MBSplashHandler
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import ad.adapter.MBridgeSsp as MintegralAdapter

internal class MintegralSplashShower(
    private val data: Any?,
    private val activity: Activity,
    private val listener: CrackleAdListener,
    private val errorFactory: MintegralAdapter,
    private val onImpression: () -> Unit,
) {
    fun show() {
        try {
            // data must be exactly [MBSplashHandler, String?]. Anything else throws and is reported
            // as a show failure.
            if (data !is List<*> || data.size != 2 || data[0] !is MBSplashHandler || data[1] !is String?) {
                throw IllegalStateException()
            }
            val mAdHandler = data[0] as MBSplashHandler
            // The container is built with the application context but attached under the
            // activity's android.R.id.content view.
            val container = RelativeLayout(activity.applicationContext)
            activity.window.decorView.findViewById<ViewGroup>(android.R.id.content).addView(container)
            mAdHandler.setSplashShowListener(
                MintegralSplashShowListener(
                    container = container,
                    listener = listener,
                    onImpression = onImpression,
                )
            )
            // The second list element, which may be null, is passed as the show call's string
            // argument.
            mAdHandler.show(container, data[1] as String?)
        } catch (e: Throwable) {
            // The shared AdStateHolder loading flag is reset before the failure is reported.
            AdStateHolder.loading.set(false)
            listener.onAdFailedToShow(errorFactory.createInternalError())
        }
    }
}
