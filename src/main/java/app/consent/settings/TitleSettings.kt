/*
 * Groups optional title styling values; every field defaults to null when omitted.
 */
package app.consent.settings

import android.graphics.Typeface
import androidx.annotation.ColorInt

data class TitleSettings(
    val font: Typeface? = null,
    val textSizeInSp: Float? = null,
    val alignment: TextAlignment? = null,
    @ColorInt val textColor: Int? = null
)
