/*
 * Holds a timestamp and the list of per-ad-unit records for serialization.
 */
package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep
import java.util.Collections
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Without key "a", timestampMillis becomes the current time when the object is built.
 */
@Keep
@Serializable
data class UserData(
    @SerialName("a") var timestampMillis: Long = System.currentTimeMillis(),
    @SerialName("b") var adUnits: MutableList<UserAdUnitData> = Collections.synchronizedList(ArrayList())
) {
    /**
     * All three getters return the same adUnits list and have no backing field, so they are not
     * serialized.
     */
    val adUnitData: MutableList<UserAdUnitData> get() = adUnits
    val userAdUnits: MutableList<UserAdUnitData> get() = adUnits
    val items: MutableList<UserAdUnitData> get() = adUnits
}
