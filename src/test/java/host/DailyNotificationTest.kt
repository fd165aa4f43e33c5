package host

import android.app.AlarmManager
import android.app.Notification
import `in`.mellavo.common.R
import `in`.mellavo.solitaireassociation.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.HostHarness
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class DailyNotificationTest {

    private val host = HostHarness()

    @After
    fun tearDown() = host.stop()

    @Test
    fun theGameSetsTheDailyAlarmsAndOneFiringWhileTheAppIsAwayPostsItsNotification() {
        host.start()
        assertEquals("success true", host.call("flutter_bridge", "gameSpecific", mapOf("a" to "setupDailyAlarm")))

        val alarms = host.alarms().associateBy { host.typeOf(it) }
        assertEquals(setOf(1, 2, 3, 4), alarms.keys)
        assertTrue(alarms.values.all { it.intervalMs == AlarmManager.INTERVAL_DAY })
        // Slot 1 is 9 o'clock plus its 30-minute gap (the random minute is 0 without game data).
        val slot1 = Calendar.getInstance().apply { timeInMillis = alarms.getValue(1).triggerAtMs }
        assertEquals(listOf(9, 30), listOf(slot1.get(Calendar.HOUR_OF_DAY), slot1.get(Calendar.MINUTE)))

        // While the game is open an alarm posts nothing.
        host.fireAlarm(1)
        assertEquals(0, host.notifications().size)

        host.pause()
        host.fireAlarm(1)
        val notification = host.notifications().single()
        // A player without login data counts as current but outside the cohort's window: slot 4.
        assertEquals(host.app.getString(R.string.ladder_slot2_title), notification.extras.getString(Notification.EXTRA_TITLE))
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals("local", tap.getStringExtra("from"))
    }
}
