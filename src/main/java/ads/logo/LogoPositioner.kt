package ads.logo

import android.content.res.Resources
import io.odeeo.sdk.AdUnit

/**
 * Places an audio icon on the screen. x and y are percentages (0 to 100) of the screen's width and
 * height for the icon's top-left corner; values outside that range are clamped.
 */
class LogoPositioner {
    fun setLogoPosition(adUnit: AdUnit, x: Int, y: Int) {
        val metrics = Resources.getSystem().displayMetrics
        val xPx = metrics.widthPixels * x.coerceIn(0, 100) / 100
        val yPx = metrics.heightPixels * y.coerceIn(0, 100) / 100
        adUnit.setIconPosition(xPx, yPx)
    }
}
