/*
 * Cancels the job of the child UCImageView with this id, if found.
 */
package app.ui.logo

import androidx.appcompat.widget.LinearLayoutCompat
import com.usercentrics.sdk.ui.components.UCImageView

fun LinearLayoutCompat.cancelLogoDownload(id: Int) {
    findViewById<UCImageView>(id)?.cancelJob()
}
