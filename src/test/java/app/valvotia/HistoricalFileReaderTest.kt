package app.valvotia

import ad.util.FileManager
import android.app.Activity
import app.admon2.ActivityHolder
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HistoricalFileReaderTest {

    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ActivityHolder.setActivity(activity)
    }

    @Test
    fun readsTheCurrentFileFirstThenTheLegacyFlutterFile() {
        val flutterDir = File(activity.filesDir.parent, "app_flutter").apply { mkdirs() }
        File(flutterDir, "flutter-7-history").writeText("legacy")
        assertEquals("legacy", HistoricalFileReader.readFile(7, "history"))

        FileManager.writeFile("7-history", "current")
        assertEquals("current", HistoricalFileReader.readFile(7, "history"))
        assertEquals("", HistoricalFileReader.readFile(8, "history"))
    }
}
