/*
 * Runs one HTTP request on the IO dispatcher by building an ApiRequest from the URL, method, query
 * parameters, headers and body, and returns its execute result as a DataState<String>.
 */
package tech.jalvalor.core_sdk.network

import androidx.annotation.Keep
import cf.ApiRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ApiClient {
    @Keep
    suspend fun request(
        fullUrl: String,
        method: String,
        headers: Map<String, String>? = null,
        queryParams: Map<String, String>? = null,
        body: Any? = null
    ): DataState<String> = withContext(Dispatchers.IO) { ApiRequest(fullUrl, method, queryParams, headers, body).execute() }
}
