package admob

import android.view.View
import android.view.ViewGroup

/**
 * The moves of a banner view into and out of the shared banner container, which the AdMob and the
 * MAX banners take turns in. Call on the UI thread.
 */
object SharedBannerContainer {
    /**
     * Puts [view] into the shared container, in place of what is there, and shows the container;
     * false when there is no container.
     */
    fun show(view: View): Boolean {
        val container = AdmobFunctionality.getSharedBannerContainer() ?: return false
        if (view.parent !== container) {
            (view.parent as? ViewGroup)?.removeView(view)
            container.removeAllViews()
            container.addView(view)
        }
        container.visibility = View.VISIBLE
        return true
    }

    /** Takes [view] out of its container; the container hides when nothing is left in it. */
    fun remove(view: View) {
        val parent = view.parent as? ViewGroup ?: return
        parent.removeView(view)
        if (parent.childCount == 0) parent.visibility = View.GONE
    }
}
