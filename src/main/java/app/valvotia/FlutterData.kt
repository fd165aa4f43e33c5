package app.valvotia

import ad.util.Logger2
import ad.util.Utils.toListPair
import ad.util.Utils.toMapPair
import ad.util.Utils.toNestedMap
import ad.util.Utils.toList
import app.admon2.AdmonSdk
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * The history the Flutter version of the game kept, read once for the migration into the SDK's
 * store. Each item is its own file `<gameId>-<item>` (HistoricalFileReader; the Flutter era's
 * `flutter-<gameId>-<item>` is read when the new one is missing):
 * - timeToCPMnImps{BN,IT,RV,AO}: day timestamp → {"first": CPM, "second": impressions};
 * - {banner,interstitial,rewardedVideo,appOpen,audio}CPMs: [[CPM, timestamp], ...], one per impression;
 * - aggregatedPuzzleData: day timestamp → puzzle type → [count, clear time, wallet balance];
 * - puzzleClearData: [{"puzzleClearType", "puzzleClearTime", "isInterstitialShown"}, ...];
 * - crashesPerDauData: [crashes on each active day, oldest first].
 * An item that is missing or does not parse stays empty.
 */
class FlutterData {

    private val items = mutableMapOf<String, JsonElement>()

    var crashesPerDauData: List<Int> = emptyList()
        private set

    fun readFlutterJson() {
        val gameId = AdmonSdk.instance.admonConfig?.gameId() ?: return
        ITEMS.forEach { item ->
            val text = HistoricalFileReader.readFile(gameId, item)
            if (text.isBlank()) return@forEach
            try {
                items[item] = Json.parseToJsonElement(text)
            } catch (e: Exception) {
                Logger2.e(TAG, "FlutterData: $item does not parse", e)
            }
        }
        crashesPerDauData = array("crashesPerDauData")?.let {
            runCatching { it.toList<Int>() }.getOrNull()
        } ?: emptyList()
    }

    fun getTimeToCPMnImpsBN(): Map<Long, Pair<Double, Int>> = timeToCpmAndImps("timeToCPMnImpsBN")
    fun getTimeToCPMnImpsIT(): Map<Long, Pair<Double, Int>> = timeToCpmAndImps("timeToCPMnImpsIT")
    fun getTimeToCPMnImpsRV(): Map<Long, Pair<Double, Int>> = timeToCpmAndImps("timeToCPMnImpsRV")
    fun getTimeToCPMnImpsAO(): Map<Long, Pair<Double, Int>> = timeToCpmAndImps("timeToCPMnImpsAO")

    fun getBannerCPMs(): List<Pair<Double, Long>> = cpms("bannerCPMs")
    fun getInterstitialCPMs(): List<Pair<Double, Long>> = cpms("interstitialCPMs")
    fun getRewardedVideoCPMs(): List<Pair<Double, Long>> = cpms("rewardedVideoCPMs")
    fun getAppOpenCPMs(): List<Pair<Double, Long>> = cpms("appOpenCPMs")
    fun getAudioCPMs(): List<Pair<Double, Long>> = cpms("audioCPMs")

    /** Day timestamp → puzzle type → [count, clear time, wallet balance]. */
    fun getAggregatedPuzzleData(): Map<Long, Map<String, List<Long>>> {
        val data = items["aggregatedPuzzleData"] as? JsonObject ?: return emptyMap()
        return runCatching {
            data.toNestedMap<Long, String, Long>({ it.toLong() }, { it })
        }.getOrElse {
            Logger2.e(TAG, "FlutterData: aggregatedPuzzleData has an unknown shape", it)
            emptyMap()
        }
    }

    fun getPuzzleClearData(): List<PuzzleClearData> {
        val data = array("puzzleClearData") ?: return emptyList()
        return data.mapNotNull { element ->
            runCatching {
                val item = element.jsonObject
                PuzzleClearData(
                    item["puzzleClearType"]?.jsonPrimitive?.contentOrNull ?: "",
                    item["puzzleClearTime"]?.jsonPrimitive?.longOrNull ?: 0L,
                    item["isInterstitialShown"]?.jsonPrimitive?.booleanOrNull ?: false
                )
            }.getOrNull()
        }
    }

    private fun array(item: String): JsonArray? = items[item] as? JsonArray

    private fun timeToCpmAndImps(item: String): Map<Long, Pair<Double, Int>> {
        val data = items[item] as? JsonObject ?: return emptyMap()
        return runCatching {
            data.toMapPair(
                { it.toLong() },
                { it.jsonPrimitive.doubleOrNull ?: 0.0 },
                { it.jsonPrimitive.intOrNull ?: 0 }
            )
        }.getOrElse {
            Logger2.e(TAG, "FlutterData: $item has an unknown shape", it)
            emptyMap()
        }
    }

    private fun cpms(item: String): List<Pair<Double, Long>> {
        val data = array(item) ?: return emptyList()
        return runCatching {
            data.toListPair(
                { it.jsonPrimitive.doubleOrNull ?: 0.0 },
                { it.jsonPrimitive.longOrNull ?: 0L }
            )
        }.getOrElse {
            Logger2.e(TAG, "FlutterData: $item has an unknown shape", it)
            emptyList()
        }
    }

    companion object {
        private const val TAG = "Feature:"
        private val ITEMS = listOf(
            "timeToCPMnImpsBN", "timeToCPMnImpsIT", "timeToCPMnImpsRV", "timeToCPMnImpsAO",
            "bannerCPMs", "interstitialCPMs", "rewardedVideoCPMs", "appOpenCPMs", "audioCPMs",
            "aggregatedPuzzleData", "puzzleClearData", "crashesPerDauData"
        )
    }
}
