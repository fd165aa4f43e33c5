package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SDK config the Crackle server hands out at start (see SdkSetup). SdkConfig() is the empty
 * config that SSP inits get: no consent given, no init timeout, video sound off (d == 0).
 */
@Keep
@Serializable
data class SdkConfig(
    /** The Crackle key; empty falls back to the manifest's crackle_key. */
    @SerialName("a") val key: String = "",
    /** SSPs the SDK may start, by id. */
    @SerialName("b") val allowedSsps: List<String> = emptyList(),
    /** SSPs of the "started once the config is loaded" path, by id. */
    @SerialName("c") val sspNames: List<String> = emptyList(),
    /** SSPs kept once started; one that reports in but is not listed is dropped again. */
    @SerialName("e") val initializedSsps: List<String> = emptyList(),
    /** The ad units, by format and id. */
    @SerialName("f") val units: List<AdUnitInfo> = emptyList(),
    /** Units to fill the cache with once an SSP is up. */
    @SerialName("g") val adUnits: List<CacheUnit> = emptyList(),
    /** Delay of that caching in ms; 0 waits for an SSP with a default ad unit. */
    @SerialName("h") val cachingDelay: Long = 0L,
    /** Page reloads before an interstitial is shown at navigation. */
    @SerialName("i") val reloadLimit: Int = 0,
    /** Time (ms) after which this config counts as expired. */
    @SerialName("j") val expiresAt: Long = 0L,
    @SerialName("k") val consent: Boolean? = null,
    @SerialName("l") val timeout: Int = 0,
    /** Video sound: 0 is muted. */
    @SerialName("m") val d: Int = 0,
    /** Base of the wait before a failed load is tried again: try n waits n times this. */
    @SerialName("n") val retryDelayMillis: Long = 2_000L,
    /** How long a waterfall SSP stays out of a unit's next rounds once asked; 0 never. */
    @SerialName("o") val sspBlockMillis: Long = 0L,
    /** Whether banners of outside networks get the SDK's overlay. */
    @SerialName("q") val overlay: Boolean = false,
) {
    val sdkKey: String get() = key

    /** A unit to pre-load: count loads of the unit after delayMillis. */
    @Keep
    @Serializable
    data class CacheUnit(
        @SerialName("a") val format: String = "",
        @SerialName("b") val adUnitId: String = "",
        @SerialName("c") val count: Int = 0,
        @SerialName("d") val delayMillis: Long = 0L,
    )
}

/**
 * Per-SSP settings from the server: overrides hold SSPs the publisher starts itself (through
 * CrackleSdk.addSspsAfterApiCall), so the SDK does not start them.
 */
@Keep
@Serializable
data class SspConfig(@SerialName("a") val overrides: Map<String, String> = emptyMap())

/**
 * The campaign the server runs for this app: its version and the ad unit kinds in it.
 */
@Keep
@Serializable
data class CampaignConfig(
    @SerialName("a") var adUnits: List<CampaignUnit> = emptyList(),
    @SerialName("b") val version: String = "",
) {
    @Keep
    @Serializable
    data class CampaignUnit(@SerialName("a") val id: String = "", @SerialName("b") val type: Int = 0)
}

/**
 * Whether the SDK's event records are sent to the server.
 */
@Keep
@Serializable
data class EventConfig(@SerialName("a") val enabled: Boolean = false)
