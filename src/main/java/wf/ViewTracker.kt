package wf

import android.content.Context
import android.view.View
import android.view.ViewTreeObserver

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
        val preDraw = object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                check()
                if (sent) view.viewTreeObserver.removeOnPreDrawListener(this)
                return true
            }
        }
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                check()
                if (!sent) v.viewTreeObserver.addOnPreDrawListener(preDraw)
            }
            override fun onViewDetachedFromWindow(v: View) {
                v.viewTreeObserver.removeOnPreDrawListener(preDraw)
            }
        })
        check()
        if (!sent && view.isAttachedToWindow) view.viewTreeObserver.addOnPreDrawListener(preDraw)
    }
}
