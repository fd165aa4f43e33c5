package ads.fullscreen

import tech.jalvalor.core_sdk.core.BidResponse2
import tech.jalvalor.core_sdk.core.BidResult

/**
 * The house bids the server sent at start, by placement; a bid holds until its timestamp (ms),
 * 0 meaning no end.
 */
object BidProcessor {
    @Volatile
    private var bids: List<BidResult> = emptyList()

    fun process(response: BidResponse2) {
        bids = response.bids.toList()
    }

    fun bestBid(adUnitId: String, floor: Double): BidResult? {
        val now = System.currentTimeMillis()
        return bids
            .filter { it.placementId == adUnitId && it.price >= floor && (it.timestamp == 0L || it.timestamp > now) }
            .maxByOrNull { it.price }
    }
}
