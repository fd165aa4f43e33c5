package wf

import android.content.Context
import android.view.View

/**
 * Reports a view's impression once: as soon as it is attached to a window and shown.
 */
class ViewTracker(private val context: Context) {
    fun track(view: View, onImpression: () -> Unit) {
        var sent = false
        fun check() {
            if (!sent && view.isAttachedToWindow && view.isShown) {
                sent = true
                onImpression()
            }
        }
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = check()
            override fun onViewDetachedFromWindow(v: View) {}
        })
        check()
    }
}
