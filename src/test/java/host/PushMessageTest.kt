package host

import android.app.Notification
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.HostHarness

@RunWith(RobolectricTestRunner::class)
class PushMessageTest {

    private val host = HostHarness()

    @After
    fun tearDown() = host.stop()

    private fun message(id: String) = mapOf(
        "google.message_id" to id, "gcm.n.e" to "1", "gcm.n.title" to "Daily puzzle",
        "gcm.n.body" to "A new puzzle is ready", "communication_id" to "c-42"
    )

    @Test
    fun aPushMessageIsShownWhileTheAppIsAwayAndCountedAsSent() {
        host.start()
        // In front, the game shows it itself: no notification.
        host.push(message("m-1"))
        assertEquals(0, host.notifications().size)

        host.pause()
        host.push(message("m-2"))
        val notification = host.notifications().single()
        assertEquals("Daily puzzle", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("A new puzzle is ready", notification.extras.getString(Notification.EXTRA_TEXT))
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals("push_notif", tap.getStringExtra("from"))
        assertEquals("c-42", tap.getStringExtra("communication_id"))
        host.await("the sent counter on the game server") {
            host.requests.any { it.contains("/track/rest") && it.contains("\"push_notif\"") && it.contains("\"sent\"") }
        }
    }

    @Test
    fun aNewPushTokenReachesDart() {
        host.start()
        host.newToken("token-2")
        val message = """[flutter_bridge] sendDataToFlutterModule {"route":"psUtil","action":"fcmTokenCallback","token":"token-2"}"""
        host.await("the new token in Dart") { message in host.toDart }
    }
}
