package gf

import hf.BidParams
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import tech.jalvalor.cracklertbsdk.bidmanager.data.impressions.InterstitialImpression
import tech.jalvalor.cracklertbsdk.bidmanager.data.response.BidResponse
import tech.jalvalor.cracklertbsdk.error.AdError

/**
 * One bid request of the RTB SDK, OpenRTB style: POST <crackle.rtb.url>/openrtb2/bid with one
 * impression (banner sizes, or a full-screen video), answered by 200 with the winning bid or 204
 * with none. The system property crackle.rtb.url points it at a bid server (a test serves one on
 * this machine). The answer reaches the listener on the main thread.
 */
class BidLoader private constructor(private val impression: JSONObject) {

    constructor(params: BidParams) : this(
        JSONObject()
            .put("id", (nextId++).toString())
            .put("tagid", params.adUnitId)
            .put("bidfloor", params.floorPrice)
            .put("bidfloorcur", "USD")
            .put("banner", JSONObject().put("format", JSONArray().apply {
                params.sizes.forEach { put(JSONObject().put("w", it.width).put("h", it.height)) }
            }))
    )

    constructor(impression: InterstitialImpression) : this(
        JSONObject()
            .put("id", impression.id)
            .put("tagid", impression.tagId)
            .put("bidfloor", impression.bidFloor)
            .put("bidfloorcur", impression.bidFloorCur)
            .put("instl", impression.instl)
            .put("rwdd", impression.rewarded)
            .put("secure", impression.secure)
            .put("video", JSONObject().put("skip", impression.skip))
    )

    /** Hears the answer of a bid request. */
    interface Listener {
        fun onBidResponse(response: BidResponse)
        fun onBidFailed(error: AdError)
    }

    var listener: Listener? = null

    fun start() {
        CoroutineScope(Dispatchers.IO).launch {
            val result: Any = try {
                request()
            } catch (e: Throwable) {
                AdError(900, "Undefined Error")
            }
            withContext(Dispatchers.Main) {
                when (result) {
                    is BidResponse -> listener?.onBidResponse(result)
                    is AdError -> listener?.onBidFailed(result)
                }
            }
        }
    }

    private fun request(): Any {
        val body = JSONObject()
            .put("id", "req-" + impression.optString("id"))
            .put("imp", JSONArray().put(impression))
            .put("app", JSONObject().put("bundle", RtbInitializer.appId))
            .toString()
        val connection = URL("${bidUrl()}/openrtb2/bid").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toByteArray()) }
        val code = connection.responseCode
        if (code == 204) return AdError(204, "No bid")
        if (code !in 200..299) return AdError(900, "Bid server answered $code")
        val answer = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        connection.disconnect()
        val bid = answer.optJSONArray("seatbid")?.optJSONObject(0)?.optJSONArray("bid")?.optJSONObject(0)
            ?: return AdError(204, "No bid")
        return BidResponse(
            price = bid.optDouble("price"),
            cur = answer.optString("cur", "USD"),
            expiryTime = if (bid.has("exp")) bid.optLong("exp") else null,
            adm = bid.optString("adm", ""),
            width = bid.optInt("w"),
            height = bid.optInt("h"),
        )
    }

    companion object {
        private const val TIMEOUT_MS = 10_000

        /** The next impression id; every request takes one. */
        @JvmStatic
        var nextId: Int = 1

        fun bidUrl(): String = System.getProperty("crackle.rtb.url", "https://rtb.crackle.example").trimEnd('/')
    }
}
