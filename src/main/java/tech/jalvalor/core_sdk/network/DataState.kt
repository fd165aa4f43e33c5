/*
 * Holds a result's data, error text and loading flag, which default to null, null and false.
 */
package tech.jalvalor.core_sdk.network

import androidx.annotation.Keep

@Keep
data class DataState<T>(
    val data: T? = null,
    val error: String? = null,
    val loading: Boolean = false
) {
    companion object Companion {

    }
}
