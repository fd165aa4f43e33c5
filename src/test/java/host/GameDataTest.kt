package host

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import app.admon.GameBridge2
import app.store.QuestManager
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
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

    @Test
    fun theComeBackNotificationTextsAreTheLastSavedOnes() {
        host.start()
        GameBridge2.saveNotifData(3600, true, false)
        QuestManager.saveXpromoNotifData("""{"xpromoNotifs":{"notifString":["Come back","Your puzzle waits"]}}""")
        QuestManager.get()
        QuestManager.saveXpromoNotifData("""{"xpromoNotifs":{"notifString":["New puzzles"]}}""")
        val quests = QuestManager.get()
        assertEquals("New puzzles", quests.getNotifStringForType(0))
        assertEquals("", quests.getNotifStringForType(1))
    }

    @Test
    fun anInstallReferrerWithAStrayPercentSignIsStillReadAtStart() {
        // The Play Store's referrer service (8.3.73, the oldest the referrer client takes), bound when the app
        // starts; it hands over a referrer with a stray percent sign.
        val playStore = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        shadowOf(host.app.packageManager).apply {
            installPackage(PackageInfo().apply { packageName = playStore.packageName; setLongVersionCode(80837300) })
            addServiceIfNotPresent(playStore)
            addIntentFilterForService(playStore, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        }
        shadowOf(host.app as Application).setComponentNameAndServiceForBindServiceForIntent(
            Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(playStore), playStore,
            object : IGetInstallReferrerService.Stub() {
                override fun c(request: Bundle) = Bundle().apply { putString("install_referrer", "utm_source=x&utm_content=100%") }
            })

        host.start()
        // The install is still reported with the referrer's fields.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.startsWith("install ") && "source=x" in it.msg && "content=100%" in it.msg })
    }
}
