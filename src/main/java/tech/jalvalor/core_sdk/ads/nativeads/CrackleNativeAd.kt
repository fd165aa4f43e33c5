package tech.jalvalor.core_sdk.ads.nativeads

import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import androidx.annotation.Keep

/**
 * A loaded native ad: the SSP's own ad object and the loader that made it (both for the SSP to
 * render and release it), the id of that SSP (name), and the assets.
 */
@Keep
class CrackleNativeAd(
    val ad: Any,
    val name: String,
    val adLoader: Any?,
    val headline: String?,
    val body: String?,
    val callToAction: String?,
    val starRating: Double?,
    val advertiser: String?,
    val store: String?,
    val iconUri: Uri?,
    val iconDrawable: Drawable?,
    val imageUri: Uri?,
    val bigDrawable: Drawable?,
    val mediaView: View?,
    val adChoicesView: View?,
    val hasVideo: Boolean,
)
