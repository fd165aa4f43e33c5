// Stand-in for the consent SDK's entry point and its instance (Usercentrics; no registry serves
// it). It keeps each settings id's decisions in the app's preferences: consent is to be collected
// until the user has decided once. It reaches no server: the settings variant is the default
// (GDPR) one, so there is no TCF string, and the services are those the user decided on.
package app.consent.settings

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.usercentrics.sdk.TCFData
import com.usercentrics.sdk.TCFUserDecisions
import com.usercentrics.sdk.UserDecision
import com.usercentrics.sdk.UsercentricsCMPData
import com.usercentrics.sdk.UsercentricsError
import com.usercentrics.sdk.UsercentricsLocation
import com.usercentrics.sdk.UsercentricsOptions
import com.usercentrics.sdk.UsercentricsReadyStatus
import com.usercentrics.sdk.UsercentricsServiceConsent
import com.usercentrics.sdk.UsercentricsSettings
import config.ConsentVariant
import models.UserActionType
import org.json.JSONObject
import ui.UiLayer
import java.util.Locale
import java.util.UUID

object UsercentricsCore {

    private var instance: UsercentricsInstance? = null
    private var error: UsercentricsError? = null

    fun initialize(options: UsercentricsOptions, context: Context) {
        val settingsId = options.settingsId.ifEmpty { options.ruleSetId }
        if (settingsId.isEmpty()) {
            instance = null
            error = UsercentricsError("UsercentricsOptions need a settingsId or a ruleSetId")
            return
        }
        error = null
        instance = UsercentricsInstance(context.getSharedPreferences("usercentrics", Context.MODE_PRIVATE), settingsId)
    }

    fun getInstance(): UsercentricsInstance =
        instance ?: throw IllegalStateException("Usercentrics is not initialized")

    fun isReady(onSuccess: (UsercentricsReadyStatus) -> Unit, onFailure: (UsercentricsError) -> Unit) {
        val sdk = instance
        if (sdk == null) {
            onFailure(error ?: UsercentricsError("Usercentrics is not initialized"))
            return
        }
        onSuccess(UsercentricsReadyStatus(!sdk.hasDecision(), sdk.consents.associate { it.templateId to it.status }))
    }
}

class UsercentricsInstance(private val prefs: SharedPreferences, settingsId: String) {

    private val decisionKey = "decision_$settingsId"
    private val consentsKey = "consents_$settingsId"

    val controllerId: String = prefs.getString("controllerId", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("controllerId", it).apply() }

    val cmpData = UsercentricsCMPData(
        UsercentricsSettings(settingsId, ""),
        UsercentricsLocation(Locale.getDefault().country, ""),
        ConsentVariant.DEFAULT
    )

    val consents: List<UsercentricsServiceConsent>
        get() {
            val stored = JSONObject(prefs.getString(consentsKey, "{}")!!)
            return stored.keys().asSequence().map { UsercentricsServiceConsent(it, stored.getBoolean(it)) }.toList()
        }

    fun hasDecision(): Boolean = prefs.contains(decisionKey)

    fun acceptAll(actionType: UserActionType) = store(consents.map { UserDecision(it.templateId, true) })

    fun denyAll(actionType: UserActionType) = store(consents.map { UserDecision(it.templateId, false) })

    /** Under CCPA, opting out denies every service. */
    fun saveOptOutForCCPA(isOptedOut: Boolean, actionType: UserActionType) =
        if (isOptedOut) denyAll(actionType) else acceptAll(actionType)

    fun acceptAllForTCF(fromLayer: UiLayer, actionType: UserActionType) = acceptAll(actionType)

    fun denyAllForTCF(fromLayer: UiLayer, actionType: UserActionType) = denyAll(actionType)

    fun saveDecisions(decisions: List<UserDecision>, actionType: UserActionType) = store(decisions)

    fun saveDecisionsForTCF(
        tcfDecisions: TCFUserDecisions,
        fromLayer: UiLayer,
        decisions: List<UserDecision>,
        actionType: UserActionType
    ) = store(decisions)

    fun track(event: AnalyticsEventType) {
        Log.d("Usercentrics", "track $event")
    }

    /** Only a TCF variant has a TC string. */
    fun getTCFData(callback: (TCFData) -> Unit) {
        callback(TCFData(""))
    }

    private fun store(decisions: List<UserDecision>): List<UsercentricsServiceConsent> {
        val stored = JSONObject(prefs.getString(consentsKey, "{}")!!)
        decisions.forEach { stored.put(it.serviceId, it.consent) }
        prefs.edit().putString(consentsKey, stored.toString()).putLong(decisionKey, System.currentTimeMillis()).apply()
        return consents
    }
}
