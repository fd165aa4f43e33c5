/*
 * Builds an OM SDK native ad session for an audio ad. getNativeAdSession puts a session context
 * together from a configuration, a partner carrying the given version, one verification script
 * resource per usable node, and the OM SDK script loaded by JsSdkFactory, then creates the
 * session. When content has loaded and a main view exists, each non-null control view is declared
 * a friendly obstruction. The main view is then registered, and registration waits for layout if
 * the view has no size yet.
 */
package com.evtavio.sdk.services.openmeasurement.util

import android.content.Context
import android.view.View
import com.evtavio.sdk.data.models.VerificationNode
import com.evtavio.sdk.interfaces.utility.IAMDebug
import com.iab.omid.library.audiomob.adsession.AdSession
import com.iab.omid.library.audiomob.adsession.AdSessionConfiguration
import com.iab.omid.library.audiomob.adsession.AdSessionContext
import com.iab.omid.library.audiomob.adsession.CreativeType
import com.iab.omid.library.audiomob.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.audiomob.adsession.ImpressionType
import com.iab.omid.library.audiomob.adsession.Owner
import com.iab.omid.library.audiomob.adsession.Partner
import com.iab.omid.library.audiomob.adsession.VerificationScriptResource
import java.net.URL

object AdSessionFactory {

    /**
     * A null view is skipped, so callers may pass any optional control. Every obstruction is
     * tagged OTHER, with the given label as its reason.
     */
    private fun addFriendlyObstruction(adSession: AdSession, view: View?, obstructionReason: String?) {
        if (view != null) {
            adSession.addFriendlyObstruction(
                view, FriendlyObstructionPurpose.OTHER, obstructionReason
            )
        }
    }

    /**
     * Always returns exactly one resource. With non-empty params it carries the vendor key, URL
     * and params; otherwise it carries only the script URL, without the vendor key.
     */
    private fun getVerificationScriptResources(resourcesUrl: String?,
                                               params: String?,
                                               vendorKey: String?): List<VerificationScriptResource> {
        return listOf(
            if (params != null && params.isNotEmpty()) {
                VerificationScriptResource.createVerificationScriptResourceWithParameters(
                    vendorKey,
                    getURL(resourcesUrl),
                    params
                )
            } else {
                VerificationScriptResource.createVerificationScriptResourceWithoutParameters(getURL(resourcesUrl))
            }
        )
    }

    fun getNativeAdSession(context: Context,
                           customReferenceData: String?,
                           verificationNodes: MutableList<VerificationNode>,
                           version: String?,
                           view: View?,
                           skipButton: View?,
                           countdownText: View?,
                           adProgressBar: View?,
                           reportButton: View?,
                           infoIcon: View?,
                           contentLoaded: Boolean,
                           amDebug: IAMDebug,
                           muteIcon: View?,
                           unmuteIcon: View?): AdSession {
        // Audio creative with an audible impression, native code owning both the impression and
        // the media events, and verification scripts not isolated.
        val adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
            CreativeType.AUDIO,
            ImpressionType.AUDIBLE,
            Owner.NATIVE,
            Owner.NATIVE,
            false
        )
        val partner = Partner.createPartner("Evtavio", version)
        val resourceList = ArrayList<VerificationScriptResource>()
        // A node whose URL cannot be parsed or whose resource cannot be created is logged and
        // skipped, so the session is still built from the remaining nodes.
        verificationNodes.forEach {
            try {
                resourceList.addAll(getVerificationScriptResources(it.resource, it.parameters, it.vendor))
            } catch (e: Exception) {
                amDebug.log("Unable to instantiate session context: Failed to create verification resource for " +
                        "vendor. error: ${e.message}")
            }
        }
        // The content URL argument is null. An IOException from loading the script is not caught
        // here and propagates out of this method.
        val adSessionContext = AdSessionContext.createNativeAdSessionContext(
            partner,
            JsSdkFactory.getJsSdk(context, amDebug),
            resourceList,
            null,
            customReferenceData
        )
        val adSession = AdSession.createAdSession(adSessionConfiguration, adSessionContext)
        // Both conditions are required; otherwise the session is returned with no obstructions and
        // no registered view.
        if (contentLoaded && view != null) {
            addFriendlyObstruction(adSession, skipButton, "Banner skip button")
            addFriendlyObstruction(adSession, countdownText, "Banner countdown text")
            addFriendlyObstruction(adSession, adProgressBar, "Banner progress bar")
            addFriendlyObstruction(adSession, reportButton, "Banner report button")
            addFriendlyObstruction(adSession, infoIcon, "Banner report info icon")
            addFriendlyObstruction(adSession, muteIcon, "Mute button")
            addFriendlyObstruction(adSession, unmuteIcon, "Unmute button")
            registerAdView(view, adSession, amDebug)
        }
        return adSession
    }

    /**
     * java.net.URL throws MalformedURLException for a null or unparsable string.
     */
    fun getURL(_url: String?): URL {
        return URL(_url)
    }

    private fun registerAdView(adView: View?, adSession: AdSession, amDebug: IAMDebug) {
        if (adView == null) {
            amDebug.log("Open Measurement can't find the activity's root view.")
            return
        }
        // Registration failures are logged rather than thrown, so session creation still returns
        // the session.
        try {
            if (adView.width == 0 || adView.height == 0) {
                // Not laid out yet: retry once the view has been measured
                adView.post {
                    // If the view still has no size when the posted block runs, it is not
                    // registered at all.
                    if (adView.width > 0 && adView.height > 0) adSession.registerAdView(adView)
                }
            } else {
                adSession.registerAdView(adView)
            }
        } catch (e: Exception) {
            amDebug.log("Failed to register view with OM SDK: ${e.message}")
        }
    }
}
