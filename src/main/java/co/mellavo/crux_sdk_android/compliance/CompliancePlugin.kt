package co.mellavo.crux_sdk_android.compliance

import android.app.Activity
import android.content.Context
import co.mellavo.crux_sdk_android.compliance.UserCentrics.UserCentricBridgePlugin
import co.mellavo.crux_sdk_android.utils.CruxNativeResponse
import co.mellavo.crux_sdk_android.utils.UtilLogger
import com.usercentrics.sdk.ui.PredefinedUIResponse

/**
 * The crux SDK's consent steps: it starts the consent SDK, shows its layers and reports every
 * result to the registered callbacks.
 */
class CompliancePlugin {

    private val userCentricBridgePlugin = UserCentricBridgePlugin()
    private var callbacks: ComplianceCMPCallbacks? = null
    private var settingsId = ""
    private var ruleSetId = ""

    fun initialiseCallbacks(callbacks: ComplianceCMPCallbacks) {
        this.callbacks = callbacks
    }

    /**
     * A settings id wins over a rule set id; the consent SDK itself refuses when both are empty.
     */
    fun init(context: Context, sI: String, rI: String) {
        settingsId = sI
        ruleSetId = rI
        if (sI.isNotEmpty()) {
            userCentricBridgePlugin.initialiseWithSettingId(context, sI, ::onInitialised)
        } else {
            userCentricBridgePlugin.initialiseWithRuleSetId(context, rI, ::onInitialised)
        }
    }

    /** Starts the consent SDK again with the ids the last init was given. */
    fun initialiseCMP(context: Context) {
        init(context, settingsId, ruleSetId)
    }

    fun showCMPIfNeeded(activity: Activity) {
        userCentricBridgePlugin.showCMPIfNeeded(activity, ::onUserResponse) { consents ->
            callbacks?.onConsentsReceivedCallback(CruxNativeResponse(true, data = mapOf("consents" to consents)))
        }
    }

    fun showCMPFirstLayer(activity: Activity) {
        userCentricBridgePlugin.showFirstLayer(activity, ::onUserResponse)
    }

    fun showCMPSecondLayer(activity: Activity) {
        userCentricBridgePlugin.showSecondLayer(activity, ::onUserResponse)
    }

    fun getTCStringInCallback() {
        userCentricBridgePlugin.setGetTCStringCallback(::onTCString)
    }

    private fun onInitialised(success: Boolean, shouldCollectConsent: Boolean) {
        val data = mutableMapOf<String, Any?>("shouldCollectConsent" to shouldCollectConsent)
        if (success) data.putAll(userCentricBridgePlugin.getUcSettings())
        val message = if (success) "" else "consent SDK not ready"
        callbacks?.onCMPInitialisedCallback(CruxNativeResponse(success, message, data))
    }

    /** A null response means the layer closed without an answer. */
    private fun onUserResponse(userResponse: PredefinedUIResponse?) {
        if (userResponse == null) {
            callbacks?.onCMPResponseCallback(CruxNativeResponse(false, "no user response"))
            return
        }
        val consents = userResponse.consents.map { mapOf("templateId" to it.templateId, "status" to it.status) }
        val data = mapOf(
            "userInteraction" to userResponse.userInteraction.name,
            "controllerId" to userResponse.controllerId,
            "consents" to consents
        )
        log.debug("CompliancePlugin: user response", data.toString())
        callbacks?.onCMPResponseCallback(CruxNativeResponse(true, data = data))
    }

    private fun onTCString(tcString: String) {
        callbacks?.onTCStringResponseCallback(CruxNativeResponse(true, data = mapOf("tcString" to tcString)))
    }

    private companion object {
        val log = UtilLogger()
    }
}
