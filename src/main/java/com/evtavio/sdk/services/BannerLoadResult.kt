package com.evtavio.sdk.services

import android.graphics.Bitmap

/**
 * The outcome of loading a companion banner: the banner itself, the fallback image in its place,
 * or nothing at all.
 */
sealed class BannerLoadResult {
    data class Success(val bitmap: Bitmap?) : BannerLoadResult()
    data class Fallback(val bitmap: Bitmap?) : BannerLoadResult()
    data class Failed(val reason: String) : BannerLoadResult()
}
