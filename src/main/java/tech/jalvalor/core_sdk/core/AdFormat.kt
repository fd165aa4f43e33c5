package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep

/**
 * The ad formats the SDK loads. Banners: B (320x50), LB (320x100), RB (300x250), LeB (728x90),
 * AB (adaptive, by width), CB (custom size); the U variants are the unified (banner or native)
 * requests of the same sizes, whose requestParam goes to the network. N is native; I, R, RI and
 * AO are interstitial, rewarded, rewarded interstitial and app open. formatName (also read as
 * name) is the short code the ad unit config uses.
 */
@Keep
sealed class AdFormat(val formatName: String) {
    val name: String get() = formatName

    /** The edge a collapsible banner collapses to; null when it does not collapse. */
    open val position: Int? get() = null

    @Keep
    data class B(override val position: Int? = null) : AdFormat("B")

    @Keep
    data class LB(override val position: Int? = null) : AdFormat("LB")

    @Keep
    data class AB(val width: Int, override val position: Int? = null) : AdFormat("AB") {
        val w: Int get() = width
    }

    @Keep
    data class CB(val w: Int, val h: Int) : AdFormat("CB") {
        val width: Int get() = w
        val height: Int get() = h
    }

    @Keep
    data class U(val requestParam: String = "") : AdFormat("U")

    @Keep
    data class LU(val requestParam: String = "") : AdFormat("LU")

    @Keep
    data class AU(val w: Int = 0, val requestParam: String = "") : AdFormat("AU") {
        val width: Int get() = w
    }

    @Keep
    data class CU(val w: Int, val h: Int) : AdFormat("CU") {
        val width: Int get() = w
        val height: Int get() = h
    }

    @Keep object RB : AdFormat("RB")
    @Keep object RU : AdFormat("RU")
    @Keep object LeB : AdFormat("LeB")
    @Keep object LeU : AdFormat("LeU")
    @Keep object N : AdFormat("N")
    @Keep object I : AdFormat("I")
    @Keep object R : AdFormat("R")
    @Keep object RI : AdFormat("RI")
    @Keep object AO : AdFormat("AO")

    override fun toString(): String = formatName

    companion object {
        val INTERSTITIAL: I get() = I
        val Interstitial: I get() = I
        val Rewarded: R get() = R
        val AppOpen: AO get() = AO

        /** The format for a config code such as "I" or "LB"; sized formats get their defaults. */
        fun fromName(name: String): AdFormat? = when (name) {
            "B" -> B()
            "LB" -> LB()
            "AB" -> AB(0)
            "CB" -> CB(0, 0)
            "U" -> U()
            "LU" -> LU()
            "AU" -> AU()
            "CU" -> CU(0, 0)
            "RB" -> RB
            "RU" -> RU
            "LeB" -> LeB
            "LeU" -> LeU
            "N" -> N
            "I" -> I
            "R" -> R
            "RI" -> RI
            "AO" -> AO
            else -> null
        }
    }
}
