/*
 * Gets an advertising token for the configured user email and passes it to the InMobi, MobileFuse
 * and AppLovin SDKs. initialize must run first: it reads the email, picks the staging or
 * production config by test mode and starts k_2 with its url. updateAdvertisingToken then reuses a
 * token that k_2 already holds, or it normalizes and hashes the email and requests an identity,
 * reporting outcomes to the feature controller's UID integration. The setToken methods only read
 * token, so they pass null until applyToken has run.
 */
package app.admon.settings

import ad.util.Logger2 as Logger
import android.os.Build
import app.admon2.ActivityHolder
import app.admon2.AdmonSdk
import com.applovin.sdk.AppLovinSdk
import com.inmobi.sdk.InMobiSdk
import com.mobilefuse.sdk.MobileFuseTargetingData
import config.UidConfigs
import g7.k_2
import org.json.JSONException
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale

object UidIntegration {

    /**
     * Holds the raw email, then the normalized form, then the base64 hash, because prepareEmail
     * rewrites it in place.
     */
    private var email: String = ""
    /**
     * Null until initialize runs. requestIdentity dereferences it with !!, so a request made
     * before that throws inside its try and is only logged.
     */
    private var config: Map<String, String>? = null
    var token: String? = null
        private set


    @Throws(g7.b_2::class)
    fun initialize() {
        email = AdmonSdk.getInstance().getAdmonConfig().userEmail()
        if (AdmonSdk.getInstance().getAdmonConfig().testMode()) {
            config = UidConfigs.AD_UID_STAGING_CONFIG
        } else {
            config = UidConfigs.AD_UID_PROD_CONFIG
        }
        // Throws when no activity is held. A config without a url starts k_2 with an empty string.
        k_2.init(
            ActivityHolder.getInstance().getActivity()!!,
            if (config?.get("url") != null) config?.get("url") ?: "" else ""
        )
        k_2.getInstance().setOnInitialized { notifyInitialized() }
    }


    private fun applyToken(newToken: String) {

        // Stored before the try, so the token is kept even if the calls below throw.
        token = newToken

        try {

            val identity = k_2.getInstance().currentIdentity

            if (identity != null) {
                k_2.getInstance().setIdentity(identity)
            }
            AdmonSdk.getInstance().getFeatureController().getUIDIntegration()
                .onAdvertisingTokenSuccess()

        } catch (e: Exception) {
            Logger.e("Feature:", "UIDIntegration: Could not assign UID token", e)

        }
    }

    private fun hashEmail() {
        try {
            // Encode to base64
            email = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // SHA-256 gives 32 bytes, which encode to a 44-character padded string. On older
                // API levels, or on error, the email becomes empty, so updateAdvertisingToken
                // stops before requesting an identity.
                Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(
                        email.toByteArray(
                            java.nio.charset.StandardCharsets.UTF_8
                        )
                    )
                )
            } else {
                // Base64 is only available for API 26 and above
                ""
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "UIDIntegration: Could not assign UID token", e)
            email = ""
        }
    }


    private fun requestIdentity() {
        try {
            // Read before the request and later passed to onGenerateIdentitySuccess, so it is the
            // status from before generation.
            val status = k_2.getInstance().currentIdentityStatus.toString()

            if (status == "OPT_OUT") {
                AdmonSdk.getInstance().getFeatureController().getUIDIntegration()
                    .onProcessComplete()
                return
            }

            // The email passed here is already hashed. If this call throws, only the catch below
            // runs and onProcessComplete is not reported.
            k_2.getInstance()
                .generateIdentity(
                    h7.b_2.b_3(email),
                    config!!["subscriptionId"]!!,
                    config!!["publicKey"]!!
                ) { result: k_2.c_2 ->
                    if (result is k_2.c_2.b_2) {
                        AdmonSdk.getInstance().getFeatureController().getUIDIntegration()
                            .onGenerateIdentitySuccess(status)
                        // Read again after success. A null token is reported as a failure and is
                        // not applied.
                        val advertisingToken = k_2.getInstance().getAdvertisingToken()
                        if (advertisingToken != null) {
                            applyToken(advertisingToken)
                        } else {
                            AdmonSdk.getInstance().getFeatureController().getUIDIntegration()
                                .onAdvertisingTokenFailure()
                        }
                    } else if (result is k_2.c_2.a_2) {
                        AdmonSdk.getInstance().getFeatureController().getUIDIntegration()
                            .onGenerateIdentityFailure(result.getEx().toString())
                    }
                    // Always call onProcessComplete
                    AdmonSdk.getInstance().getFeatureController().getUIDIntegration()
                        .onProcessComplete()
                }

        } catch (e: Exception) {
            Logger.e("Feature:", "UIDIntegration: Exception in generating identity", e)
        }
    }

    private fun notifyInitialized() {
        AdmonSdk.getInstance().getFeatureController().getUIDIntegration().onInitialized()
    }

    private fun normalizeEmail() {
        email = email.trim().lowercase(Locale.ROOT)

        if (email.endsWith("@gmail.com")) {
            val localPart = email.substring(0, email.length - "@gmail.com".length)
            val normalizedLocal = localPart.replace(".", "").let {
                val plusIndex = it.indexOf("+")
                if (plusIndex != -1) {
                    it.substring(0, plusIndex)
                } else {
                    it
                }
            }
            email = "$normalizedLocal@gmail.com"
        }
    }

    private fun prepareEmail() {
        normalizeEmail()
        Logger.d("Feature:", "UIDIntegration: Normalized user email is $email")
        hashEmail()
        Logger.d("Feature:", "UIDIntegration: Final encoded email is $email")
    }

    fun updateAdvertisingToken() {

        val advertisingToken = k_2.getInstance().getAdvertisingToken()

        // A non-empty token that is already held skips email handling and identity generation.
        if (!advertisingToken.isNullOrEmpty()) {
            applyToken(advertisingToken)
            // Notify feature that process is complete
            AdmonSdk.getInstance().getFeatureController().getUIDIntegration().onProcessComplete()
            return
        }

        // Reread on each call because prepareEmail overwrites the field with the hash, so a second
        // call would otherwise hash the hash.
        email = AdmonSdk.getInstance().getAdmonConfig().userEmail()
        prepareEmail()
        if (email.isEmpty()) {
            // Notify early exit/process complete due to empty email
            AdmonSdk.getInstance().getFeatureController().getUIDIntegration().onProcessComplete()
            return
        }

        requestIdentity()
    }


    @Throws(JSONException::class)
    fun setTokenInMobi() {
        val publisherProvidedId = JSONObject()
        // Android's JSONObject.put removes the key when the value is null, so without a token an
        // empty object is passed.
        publisherProvidedId.put("uidapi.com", token)
        InMobiSdk.setPublisherProvidedUnifiedId(publisherProvidedId)
    }

    fun setTokenMobileFuse() {
        MobileFuseTargetingData.setExtendedUserId("uidapi.com", token)
    }

    fun setTokenAppLovin() {
        // Throws when no activity is held.
        AppLovinSdk.getInstance(ActivityHolder.getInstance().getActivity()!!)
            .getSettings().setExtraParameter("uid2_token", token)
    }

}
