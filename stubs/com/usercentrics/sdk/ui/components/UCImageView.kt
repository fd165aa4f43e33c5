// Stand-in for the consent SDK's logo view. The stand-in downloads no logo, so there is no job to cancel.
package com.usercentrics.sdk.ui.components

import android.content.Context
import android.widget.ImageView

class UCImageView(context: Context) : ImageView(context) {
    fun cancelJob() {}
}
