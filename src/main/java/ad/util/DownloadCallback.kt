package ad.util

/**
 * Answer of a [NetworkUtil] request: the body on success, the error's message on failure.
 */
interface DownloadCallback {
    fun onSuccess(data: String)
    fun onFailure(result: String?)
}
