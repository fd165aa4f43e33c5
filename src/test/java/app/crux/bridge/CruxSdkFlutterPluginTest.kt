package app.crux.bridge

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Consent from Dart, through the plugin as the stand-in engine registers it. */
@RunWith(RobolectricTestRunner::class)
class CruxSdkFlutterPluginTest {

    private val channel = "crux_sdk_flutter_bridge"
    private val toDart = mutableListOf<Pair<String, JSONObject>>()
    private lateinit var dart: DartExecutor

    @Before
    fun setUp() {
        val activity = Robolectric.buildActivity(FlutterActivity::class.java).setup().get()
        dart = activity.flutterEngine.dartExecutor
        dart.setDartSide { _, call, _ -> toDart += call.method to JSONObject(call.arguments as String) }
    }

    private fun call(method: String, arguments: Any? = null): Any? {
        var reply: Any? = null
        dart.dispatchFromDart(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) { reply = errorCode }
            override fun notImplemented() { reply = "notImplemented" }
        })
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }

    private fun tap(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun last(method: String) = toDart.last { it.first == method }.second

    @Test
    fun initialiseShowFirstLayerAndTcStringReachDart() {
        assertEquals("1.0.0", call("getNativeSdkVersion"))
        call("ComplianceBridge.initialise", mapOf("sI" to "settings-42", "rI" to ""))
        val initialised = last("crux.compliance.onCMPInitialisedCallback")
        assertTrue(initialised.getBoolean("success"))
        assertEquals("settings-42", initialised.getJSONObject("data").getString("settingsId"))
        assertTrue(initialised.getJSONObject("data").getBoolean("shouldCollectConsent"))

        call("ComplianceBridge.showCMPFirstLayer")
        tap(DialogInterface.BUTTON_NEGATIVE)
        val response = last("crux.compliance.onCMPResponseCallback").getJSONObject("data")
        assertEquals("DENY_ALL", response.getString("userInteraction"))
        assertEquals(initialised.getJSONObject("data").getString("controllerId"), response.getString("controllerId"))

        call("ComplianceBridge.getTCStringInCallback")
        assertTrue(last("crux.compliance.onTCStringResponseCallback").getBoolean("success"))
    }

    @Test
    fun showIfNeededShowsTheLayerOnlyUntilTheUserHasDecided() {
        call("ComplianceBridge.initialise", mapOf("sI" to "settings-7"))
        call("ComplianceBridge.showCMPIfNeeded")
        tap(DialogInterface.BUTTON_POSITIVE)
        assertEquals("ACCEPT_ALL", last("crux.compliance.onCMPResponseCallback").getJSONObject("data").getString("userInteraction"))

        val dialogsBefore = ShadowDialog.getShownDialogs().size
        call("ComplianceBridge.showCMPIfNeeded")
        assertEquals(dialogsBefore, ShadowDialog.getShownDialogs().size)
        assertTrue(last("crux.compliance.onConsentsReceivedCallback").getBoolean("success"))

        call("ComplianceBridge.initialiseCMP")
        assertFalse(last("crux.compliance.onCMPInitialisedCallback").getJSONObject("data").getBoolean("shouldCollectConsent"))
    }

    @Test
    fun emptyIdsFailAndUnknownMethodsAreNotAnswered() {
        call("ComplianceBridge.initialise", mapOf("sI" to "", "rI" to ""))
        assertFalse(last("crux.compliance.onCMPInitialisedCallback").getBoolean("success"))

        val before = toDart.size
        assertNull(call("ComplianceBridge.openSettings"))
        assertEquals(before, toDart.size)
        assertEquals("notImplemented", call("unknownMethod"))
    }
}
