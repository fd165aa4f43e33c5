/*
 * Bridges a host app to the Usercentrics consent SDK through UsercentricsFacade. The two
 * initialise methods differ only in whether the options carry a ruleSetId or a settingsId. Both
 * set the same Firebase template id and then share initialiseUC, which reports the outcome through
 * a two-Boolean callback. Each display method waits on isReady before building a CmpLayer.
 * showCMPIfNeeded either shows the first layer or hands the stored consents to the caller. The
 * getters read configuration and the TCF string from the facade instance, and every failure is
 * logged rather than rethrown.
 */
package co.mellavo.crux_sdk_android.compliance.UserCentrics

import android.app.Activity
import android.content.Context
import consent.CmpLayer
import consent.LayerSettings
import consent.SettingsData
import com.usercentrics.sdk.ui.PredefinedUIResponse as UserResponse
import app.consent.settings.UsercentricsFacade
import firebase.FirebaseConfig
import co.mellavo.crux_sdk_android.compliance.ComplianceConstants
import co.mellavo.crux_sdk_android.utils.UtilLogger
import com.usercentrics.sdk.UsercentricsOptions
import com.usercentrics.sdk.UsercentricsReadyStatus
import kotlin.reflect.KFunction1

class UserCentricBridgePlugin {

    companion object {
        /**
         * Lives in the companion, so every bridge instance writes through the same logger, and it
         * can be swapped from outside.
         */
        var Log: UtilLogger = UtilLogger()
    }

    /**
     * The options carry ruleSetId with no settingsId. Logging level and dataProcessingInFirstLayer
     * match initialiseWithSettingId exactly.
     */
    fun initialiseWithRuleSetId(context: Context, ruleSetId: String, onInitialised: (Boolean, Boolean) -> Unit) {

        val usercentrics_LOG = ComplianceConstants.USERCENTRIC_LOG
        val firebase_DPS = ComplianceConstants.MARKETING_DPS

        val initOptions = UsercentricsOptions(
            loggerLevel=usercentrics_LOG,
            ruleSetId = ruleSetId,
            dataProcessingInFirstLayer=true
        )

        // Runs before initialiseUC, so the template id is set even when Usercentrics
        // initialisation later fails.
        FirebaseConfig.instance.setFirebaseTemplateId(firebase_DPS)

        initialiseUC(context, initOptions, onInitialised)
    }

    fun initialiseWithSettingId(context: Context, settingsId: String, onInitialised: (Boolean, Boolean) -> Unit) {

        val usercentrics_LOG = ComplianceConstants.USERCENTRIC_LOG
        val firebase_DPS = ComplianceConstants.MARKETING_DPS

        val initOptions = UsercentricsOptions(
            settingsId = settingsId,
            loggerLevel=usercentrics_LOG,
            dataProcessingInFirstLayer=true
        )

        FirebaseConfig.instance.setFirebaseTemplateId(firebase_DPS)

        initialiseUC(context, initOptions, onInitialised)
    }

    /**
     * onInitialised gets (true, shouldCollectConsent) once the SDK is ready. It gets (false,
     * false) from either the failure callback or a thrown exception, so the second flag only means
     * something when the first is true.
     */
    private fun initialiseUC(context: Context, options: UsercentricsOptions, onInitialised: (Boolean, Boolean) -> Unit){
        try{

            UsercentricsFacade.initialize(context, options)

            UsercentricsFacade.isReady(
                onSuccess = { status ->
                    onInitialised(true, status.shouldCollectConsent)
                },
                onFailure = { error ->
                    onInitialised(false, false)
                    Log.error(message = "initialiseUC error : ${error} ", throwable = error)
                }
            )
        }catch (e: Exception){
            Log.error(message = "Exception in initialiseUC : ${e.message}", throwable = e)
            onInitialised(false, false)
        }
    }

    /**
     * Only one of the two callbacks fires per call. onUserResponse fires when consent must be
     * collected, applyConsents fires otherwise, and neither fires when isReady fails or throws.
     */
    fun showCMPIfNeeded(activity: Activity, onUserResponse: KFunction1<UserResponse?, Unit>, applyConsents: (Map<String, Any>?) -> Unit?) {
        try{
            UsercentricsFacade.isReady(
                onSuccess = { status: UsercentricsReadyStatus ->
                    Log.debug(message = "received UserCentrics.shouldCollectConsent : ${status.shouldCollectConsent}")

                    if (status.shouldCollectConsent) {
                        collectConsent(activity, onUserResponse)
                    } else {
                        // list of consents
                        applyConsents(status.consents)
                        Log.debug(message = "received consents : ${status.consents}")
                    }
                },
                onFailure = { error ->
                    Log.error(message = "showCMPIfNeeded error : ${error} ", throwable = error)
                }
            )
        }catch (e: Exception){
            Log.error(message = "Exception in showCMPIfNeeded : ${e.message}", throwable = e)
        }
    }

    /**
     * The first layer is built with SettingsData(isStorybook = true) wrapped in LayerSettings. The
     * user's answer, possibly null, is forwarded unchanged to onUserResponse.
     */
    fun showFirstLayer(context: Context, onUserResponse: KFunction1<UserResponse?, Unit>){
        try{
            UsercentricsFacade.isReady(
                onSuccess = { status ->
                    val settingData = SettingsData(isStorybook = true)
                    val layerSettings = LayerSettings(settingData)
                    CmpLayer(context, layerSettings).showFirstLayer { userResponse ->
                        Log.debug(message = "received userResponse  : ${userResponse}")
                        onUserResponse(userResponse)
                    }
                },
                onFailure = { error ->
                    Log.error(message = "showFirstLayer error : ${error} ", throwable = error)
                }
            )
        }catch (e: Exception){
            Log.error(message = "Exception in showFirstLayer : ${e.message}", throwable = e)
        }
    }

    /**
     * Unlike showFirstLayer, CmpLayer is created with only the context and no LayerSettings.
     */
    fun showSecondLayer(context: Context, onUserResponse: KFunction1<UserResponse?, Unit>){
        try{
            UsercentricsFacade.isReady(
                onSuccess = { status ->
                    val cmpLayer = CmpLayer(context)
                    cmpLayer.showSecondLayer { userResponse ->
                        Log.debug(message = "received userResponse  : ${userResponse}")
                        onUserResponse(userResponse)
                    }
                },
                onFailure = { error ->
                    Log.error(message = "showSecondLayer error : ${error} ", throwable = error)
                }
            )
        }catch (e: Exception){
            Log.error(message = "Exception in showSecondLayer : ${e.message}", throwable = e)
        }
    }

    /**
     * Delegates to showFirstLayer, so isReady is queried again after showCMPIfNeeded already saw a
     * ready status. The Activity is passed on as a plain Context.
     */
    private fun collectConsent(context: Context, onUserResponse: KFunction1<UserResponse?, Unit>){
        showFirstLayer(context, onUserResponse)
    }

    /**
     * Values are written one by one, so an exception leaves the entries set before it in place.
     * For example, if reading userLocation throws at the country code, the returned map holds only
     * controllerId and settingsId. Callers must not assume all six keys exist.
     */
    fun getUcSettings(): Map<String, String> {

        val uc_settings: MutableMap<String,String> = mutableMapOf()

        try {
            val data = UsercentricsFacade.getInstance().cmpData
            uc_settings["controllerId"] = UsercentricsFacade.getInstance().controllerId
            uc_settings["settingsId"] = data.settings.settingsId
            uc_settings["userCountryCode"] = data.userLocation.countryCode
            uc_settings["userRegionCode"] = data.userLocation.regionCode
            uc_settings["variant"] = data.activeVariant.name
            uc_settings["version"] = data.settings.version
        }catch (e: Exception){
            Log.error(message = "Exception in getUcSettings : ${e.message}", throwable = e)
        }

        return uc_settings

    }

    fun getTcString(): String {

        // Starts empty and stays empty if getTCFData throws.
        var tcString: String = ""

        try {
            UsercentricsFacade.getInstance().getTCFData { tcfData ->
                tcString = tcfData.tcString

            }
        }catch (e: Exception){
            Log.error(message = "Exception in getTcString : ${e.message}", throwable = e)
        }

        return tcString

    }

    /**
     * Unlike getTcString, the value is delivered through onTCStringResponse from inside the
     * getTCFData callback. If getTCFData throws, the callback is never invoked and the exception
     * is only logged.
     */
    fun setGetTCStringCallback(onTCStringResponse: KFunction1<String, Unit>) {

        try {
            UsercentricsFacade.getInstance().getTCFData { tcfData ->
                val tcString = tcfData.tcString
                onTCStringResponse(tcString)

            }
        }catch (e: Exception){
            Log.error(message = "Exception in setGetTCStringCallback : ${e.message}", throwable = e)
        }
    }

}
