package app.admon2

import `in`.mellavo.common.R

/**
 * The views of the X-button layout that ForceCloseButton looks up: the countdown progress, the
 * countdown text and the button (0 would mean the layout has no such view).
 */
object ForceCloseViewIds {
    val progressBar: Int get() = R.id.admon_force_close_progress
    val textView: Int get() = R.id.admon_force_close_text
    val button: Int get() = R.id.admon_force_close_button
}
