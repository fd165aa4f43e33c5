package ad.util

import ad.util.Utils as AdUtils
import app.admon2.ActivityHolder
import android.util.Base64
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import java.nio.charset.StandardCharsets
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object NetworkUtil {
    private var requestQueue: RequestQueue? = null

    @Synchronized
    private fun getQueue(): RequestQueue {
        return requestQueue ?: Volley.newRequestQueue(ActivityHolder.getInstance().activity)
            .also { requestQueue = it }
    }

    /**
     * Sends a simple GET request to download a file from a URL
     *
     * @param source   the URL to get to
     * @param callback the [DownloadCallback] to call upon success/failure
     */
    fun downloadFile(source: String, callback: DownloadCallback) {
        val queue = getQueue()
        val stringRequest = StringRequest(
            Request.Method.GET,
            source,
            { response ->
                Logger2.d("Util:", "DownloadManager: Download successful for source $source")
                callback.onSuccess(response)
            },
            { error ->
                Logger2.w("Util:", "DownloadManager: Download failed for source $source")
                callback.onFailure(error.message)
            })
        queue.add<String>(stringRequest)
    }

    /**
     * Sends an insecure request to a source with data and optional user hash parameters
     *
     * @param source   the URL to post to
     * @param controller controller string
     * @param action action string
     * @param data     any additional data the link requires for the operation
     * @param userHashParams the user's hash parameters (in JSON format)
     * @param callback the [DownloadCallback] to call upon success/failure
     */
    fun sendInsecureRequest(
        source: String,
        controller: String,
        action: String,
        data: MutableMap<String, String>,
        userHashParams: String,
        callback: DownloadCallback
    ) {
        val queue = getQueue()

        if (userHashParams.isNotEmpty()) {
            try {
                val hashParamsJson = JSONObject(userHashParams)
                for (key in hashParamsJson.keys()) {
                    if (!data.containsKey(key)) {
                        data[key] = hashParamsJson.get(key).toString()
                    }
                }
            } catch (e: Exception) {
                Logger2.w("Util:", "AndroidDownloadManager: Failed to parse userHashParams: ${e.message}")
            }
        }

        val message = JSONObject().apply {
            put("c", controller)
            put("a", action)
            put("d", JSONObject(data as Map<*, *>))
        }

        val requestSuccessListener = Response.Listener<String> { response ->
            Logger2.d("Util:", "AndroidDownloadManager: Insecure request successful for source $source")
            callback.onSuccess(response)
        }

        val requestErrorListener = Response.ErrorListener { error ->
            Logger2.w("Util:", "AndroidDownloadManager: Insecure request failed for source $source - ${error.message}")
            callback.onFailure(error.message)
        }

        val formPostRequest = FormPostRequest(
            source,
            message,
            requestSuccessListener,
            requestErrorListener
        )

        queue.add(formPostRequest)
    }

    /**
     * Sends an encrypted request to a source with data and the user's hash parameters
     *
     * @param source   the URL to post to
     * @param controller controller string
     * @param action action string
     * @param data     any additional data the link requires for the operation
     * @param userHashParams the user's hash parameters (in JSON format)
     * @param callback the [DownloadCallback] to call upon success/failure
     */
    fun sendRequest(
        source: String,
        controller: String,
        action: String,
        data: MutableMap<String, String>,
        userHashParams: String,
        callback: DownloadCallback
    ) {
        val queue = getQueue()
        val timestamp = AdUtils.getCurrentTimestamp().toInt()

        //merge the user's hash parameters into the data map
        if (userHashParams.isNotEmpty()) {
            val userHashParamsJson = JSONObject(userHashParams)
            for (key in userHashParamsJson.keys()) {
                data[key] = userHashParamsJson.get(key).toString()
            }
        }

        val params = mutableMapOf(
            "msg" to MessageCipher.getEncryptedMessage(
                JSONObject(mapOf(
                    "c" to controller,
                    "a" to action,
                    "d" to RequestSigner.formatData(data),
                ) as Map<*, *>).toString(),
                timestamp
            ),
            "ts" to timestamp.toString(),
            "e" to "3"
        )

        val requestSuccessListener = Response.Listener<String> { response ->
            onEncryptedSuccess(source, callback, timestamp, response)
        }

        val requestErrorListener = Response.ErrorListener { error ->
            onEncryptedFailure(source, callback, error)
        }

        val postRequest = MapPostRequest(
            source,
            params,
            requestSuccessListener,
            requestErrorListener
        )

        queue.add(postRequest)
    }

    private fun onEncryptedFailure(
        source: String,
        callback: DownloadCallback,
        error: VolleyError
    ) {
        Logger2.w("Util:", "DownloadManager: Download failed for source $source")
        callback.onFailure(error.message)
    }

    private fun onEncryptedSuccess(
        source: String,
        callback: DownloadCallback,
        timestamp: Int,
        response: String
    ) {
        Logger2.d("Util:", "DownloadManager: Download successful for source $source")
        if (!AdUtils.isValidString(response)) {
            callback.onFailure("")
        } else {
            val decrypted = try {
                MessageCipher.getDecryptedMessage(response, timestamp)
            } catch (e: Exception) {
                Logger2.w("Util:", "DownloadManager: Failed to decrypt response for source $source")
                callback.onFailure(e.message)
                return
            }
            callback.onSuccess(decrypted)
        }
    }

    /**
     * Simple class to send a POST request with JSON-formatted data
     *
     * @param source          the URL to post to
     * @param message         any additional data the link requires for the operation in JSON form
     * @param successListener the [Response.Listener] to call upon success
     * @param errorListener   the [Response.ErrorListener] to call upon failure
     */
    class FormPostRequest(
        source: String,
        private val message: JSONObject,
        successListener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : StringRequest(
        Method.POST,
        source,
        successListener,
        errorListener
    ) {
        override fun getHeaders(): Map<String, String> {
            val headers = HashMap<String, String>()
            headers["Content-Type"] = "application/x-www-form-urlencoded"
            return headers
        }

        override fun getParams(): MutableMap<String, String> {
            val params = HashMap<String, String>()
            params["data"] = message.toString()
            return params
        }
    }

    /**
     * Simple class to send a POST request with the given form parameters
     *
     * @param source          the URL to post to
     * @param params          the form parameters to post
     * @param successListener the [Response.Listener] to call upon success
     * @param errorListener   the [Response.ErrorListener] to call upon failure
     */
    class MapPostRequest(
        source: String,
        private val params: Map<String, Any>,
        successListener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : StringRequest(
        Method.POST,
        source,
        successListener,
        errorListener
    ) {
        override fun getHeaders(): Map<String, String> {
            val headers = HashMap<String, String>()
            headers["Content-Type"] = "application/x-www-form-urlencoded"
            return headers
        }

        override fun getParams(): Map<String, String> {
            return params as Map<String, String>
        }
    }

    internal object RequestSigner {
        private const val ENGINE = "3"

        fun formatData(data: MutableMap<String, String>): Map<String, Any> {
            val signString = buildSignString(data)
            val timestamp = AdUtils.getCurrentTimestamp()

            data["hInfo"] = hmacSign(signString, timestamp.toInt())
            data["hTs"] = timestamp.toString()
            data["hEngine"] = ENGINE

            return data
        }

        private fun buildSignString(map: Map<String, String>): String {
            var signString = ""
            val hashKeys = arrayOf(
                "hEngine",
                "hTs",
                "hInfo"
            )
            for (key in map.keys.sorted()) {
                if (key in hashKeys) {
                    continue
                }

                signString += "$key-${map[key]}^"
            }

            return signString
        }

        private fun hmacSign(signString: String, creationTime: Int): String {
            val message = signString.toByteArray(StandardCharsets.UTF_8)
            val keys = arrayOf(
                "HMAC_KEY_PLACEHOLDER_1",
                "HMAC_KEY_PLACEHOLDER_2",
                "HMAC_KEY_PLACEHOLDER_3",
                "HMAC_KEY_PLACEHOLDER_4"
            )

            val key = keys[creationTime % keys.size]
            val mac = Mac.getInstance("HmacSHA256")
            val ak = key.toByteArray(StandardCharsets.UTF_8)
            mac.init(SecretKeySpec(ak, "HmacSHA256"))
            return mac.doFinal(message).joinToString(separator = "", transform = { "%02x".format(it) })
        }
    }

    internal object MessageCipher {
        val encodedKeys = listOf(
            "QCMkViVeJV5CJiMkTjN2NTN2NDUzMzZCJkJSVUVJQGs=",
            "VyRCJjM0M2I3TiUqIyReJSZiMiYoXiltXygqK1B9eyw=",
            "djN+IVhEQ0BWMzVCTiR2NzZSTVBvbmllYnV3djxVMDs=",
            "QCMkQl41IDdudFJNbnc1OGI3TiYlOHc0N2c1I14kdjI="
        )

        val encodedIvs = listOf(
            "7QGRcZ1O+Yt6MgZ0/jCgZQ==",
            "RKrEkKy0QzfWSTizf+ThYg==",
            "k52AgPka3PYPBtZaQjakiw==",
            "maGkqF/xx16X5+lOfapsAw=="
        )

        val keySpecs = ArrayList<SecretKeySpec>()
        val ivSpecs = ArrayList<IvParameterSpec>()
        val ciphers = ArrayList<Cipher>()

        init {
            for (i in encodedKeys.indices) {
                keySpecs.add(SecretKeySpec(Base64.decode(encodedKeys[i], Base64.DEFAULT), "AES"))
                ivSpecs.add(IvParameterSpec(Base64.decode(encodedIvs[i], Base64.DEFAULT)))
                ciphers.add(Cipher.getInstance("AES/CBC/PKCS5Padding"))
            }
        }

        /**
         * DECRYPT the message using the [keySpecs]
         *
         * @param encryptedStr message to be decrypted
         * @return the decrypted message
         */
        fun getDecryptedMessage(encryptedStr: String, timestamp: Int): String {
            val index = timestamp % encodedKeys.size
            val cipher = ciphers[index]
            cipher.init(Cipher.DECRYPT_MODE, keySpecs[index], ivSpecs[index])
            val plainText = cipher.doFinal(Base64.decode(encryptedStr, Base64.DEFAULT))
            return String(plainText, Charsets.UTF_8)
        }

        /**
         * ENCRYPT the message using the [keySpecs]
         *
         * @param msg message to be encrypted
         * @return the encoded message
         */
        fun getEncryptedMessage(msg: String, timestamp: Int): String {
            val index = timestamp % encodedKeys.size
            val cipher = ciphers[index]
            cipher.init(Cipher.ENCRYPT_MODE, keySpecs[index], ivSpecs[index])
            return Base64.encodeToString(cipher.doFinal(msg.toByteArray(Charsets.UTF_8)), Base64.DEFAULT)
        }
    }
}
