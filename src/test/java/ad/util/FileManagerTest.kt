package ad.util

import android.app.Activity
import app.admon2.ActivityHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileManagerTest {

    private lateinit var activity: Activity
    private lateinit var flutterDir: File

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ActivityHolder.setActivity(activity)
        flutterDir = File(activity.filesDir.parent, "app_flutter").apply { mkdirs() }
    }

    @Test
    fun writesAndReadsInTheAdmonFolderBesideFiles() {
        FileManager.writeFile("automation_data.json", "{\"a\":1}")

        val folder = FileManager.getAdmonDirectory()!!
        assertEquals(File(activity.filesDir.parent, "Admon"), folder)
        assertEquals("{\"a\":1}", File(folder, "automation_data.json").readText())
        assertEquals("{\"a\":1}", FileManager.readFile("automation_data.json"))
        assertEquals("", FileManager.readFile("never_written"))
    }

    @Test
    fun readMovesTheOlderFlutterFileIntoTheAdmonFolder() {
        val old = File(flutterDir, "flutter-config.json").apply { writeText("old") }

        assertEquals("old", FileManager.readFile("config.json"))
        assertFalse(old.exists())
        assertEquals("old", File(FileManager.getAdmonDirectory(), "config.json").readText())
    }

    @Test
    fun anExistingAdmonFileWinsOverTheOlderFlutterFile() {
        FileManager.writeFile("config.json", "new")
        val old = File(flutterDir, "flutter-config.json").apply { writeText("old") }

        assertEquals("new", FileManager.readFile("config.json"))
        assertFalse(old.exists())
        assertTrue(File(FileManager.getAdmonDirectory(), "config.json").exists())
    }

    @Test
    fun aFailedMoveKeepsTheOlderFlutterFile() {
        // Admon has no "sub" folder, so writing Admon/sub/config.json fails.
        val old = File(flutterDir, "flutter-sub/config.json").apply { parentFile.mkdirs(); writeText("old") }

        assertEquals("", FileManager.readFile("sub/config.json"))
        assertTrue(old.exists())
        assertEquals("old", old.readText())
    }
}
