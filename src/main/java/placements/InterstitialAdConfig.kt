package placements

import kotlinx.serialization.json.JsonObject

/**
 * The MAX interstitial ad unit config per variant (the "interstitials" array). The interstitial
 * lists sit under the user type keys like the other formats (the It* getters); the lists of the
 * rewarded video backfill unit sit in the entry's "rvb" object under the same keys (the Rvb*
 * getters).
 */
class InterstitialAdConfig : PlacementAdConfig() {

    private fun getRvbList(variant: Int, key: String): List<String>? =
        getList(getEntry(variant)?.get("rvb") as? JsonObject, key)

    fun getItDefaultConfig(variant: Int): List<String>? = getDefaultConfig(variant)

    fun getItDefaultDTConfig(variant: Int): List<String>? = getDefaultDTConfig(variant)

    fun getItBaseDefaultConfig(variant: Int): List<String>? = getBaseDefaultConfig(variant)

    fun getItBaseDefaultDTConfig(variant: Int): List<String>? = getBaseDefaultDTConfig(variant)

    fun getItEarlyCohortConfig(variant: Int): List<String>? = getEarlyCohortConfig(variant)

    fun getItEarlyCohortDTConfig(variant: Int): List<String>? = getEarlyCohortDTConfig(variant)

    fun getItPriceCeilingConfig(variant: Int): List<String>? = getPriceCeilingConfig(variant)

    fun getItPriceCeilingDTConfig(variant: Int): List<String>? = getPriceCeilingDTConfig(variant)

    fun getRvbDefaultConfig(variant: Int): List<String>? = getRvbList(variant, "d")

    fun getRvbDefaultDTConfig(variant: Int): List<String>? = getRvbList(variant, "d_dt")

    fun getRvbBaseDefaultConfig(variant: Int): List<String>? = getRvbList(variant, "bd")

    fun getRvbBaseDefaultDTConfig(variant: Int): List<String>? = getRvbList(variant, "bd_dt")

    fun getRvbEarlyCohortConfig(variant: Int): List<String>? = getRvbList(variant, "ec")

    fun getRvbEarlyCohortDTConfig(variant: Int): List<String>? = getRvbList(variant, "ec_dt")
}
