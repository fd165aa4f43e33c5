package tech.jalvalor.core_sdk

import androidx.annotation.Keep

/**
 * Price and size of a loaded ad, kept with it in the shared cache. cpm is the price the SSP
 * loaded it at; eCpm is the same value under the name the cache readers use.
 */
@Keep
data class CrackleAd(val cpm: Double, val width: Int, val height: Int) {
    val eCpm: Double get() = cpm
}
