package ad.bridge

/**
 * Takes the QA automation server's requests: the route and the posted data; answers whether the
 * request was carried out.
 */
interface AdInfo {
    fun handleRequest(uri: String, postData: String): Boolean
}
