package app.admon2

import `in`.mellavo.common.R

/**
 * The layout that ForceCloseButton inflates for the X button (0 would mean the game has none).
 */
object ForceCloseLayoutIds {
    val layout: Int get() = R.layout.admon_force_close_button
}
