package host

import app.admon.GameBridge2
import app.store.QuestManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.HostHarness

@RunWith(RobolectricTestRunner::class)
class GameDataTest {

    private val host = HostHarness()

    @After
    fun tearDown() = host.stop()

    @Test
    fun aMiniGamesActionAnswersTheGameThroughDartWithItsPathAndValue() {
        host.start()
        assertEquals("success true", host.call("flutter_bridge", "miniGames", mapOf("a" to "closeGame", "score" to 120)))
        assertTrue(host.toDart.toString(), host.toDart.contains(
            """[flutter_bridge] sendDataToFlutterModule {"route":"psMiniGamesObj","action":"closeGame","value":"{\"score\":120}"}"""))
    }

    @Test
    fun theSharedDataTheGameAsksForComesBackToItsFunction() {
        host.start()
        assertEquals("success true", host.call("flutter_bridge", "gameSpecific",
            mapOf("a" to "shareDataBetweenGames", "shareData" to """{"quests":3}""", "shareTo" to "52")))
        assertEquals("success true", host.call("flutter_bridge", "gameSpecific",
            mapOf("a" to "gettingSharedData", "shareData" to """{"quests":0}""", "nextSafeBridgeFunction" to "pspnObj.onSharedData")))
        assertTrue(host.toDart.toString(), host.toDart.contains(
            """[flutter_bridge] sendDataToFlutterModule {"route":"pspnObj","action":"onSharedData","value":"{\"quests\":3}"}"""))
    }

    @Test
    fun theDailyQuestNotificationDataTheGameSavesIsReadBack() {
        host.start()
        GameBridge2.saveNotifData(3600, true, false)
        val quests = QuestManager.get()
        assertEquals(3600L, quests.dailyQuestUnlockTime)
        assertTrue(quests.shouldShowDailyQuestNotif)
    }
}
