/*
 * Turns consent UI actions into Usercentrics SDK calls chosen by the configured ConsentVariant.
 * Each result is wrapped in a PredefinedUIResponse tagged with controllerId. Accept, deny and save
 * each pick the SDK call for DEFAULT, CCPA or TCF, and record an analytics event for the layer the
 * action came from. They then return the resulting decisions with the matching response type.
 * Closing writes nothing and records no event; it returns the SDK's current consents.
 */
package app.consent

import com.usercentrics.sdk.models.settings.ServicesIdStrategy
import com.usercentrics.sdk.ui.PredefinedUIResponse
import config.ConsentVariant
import models.ServiceDecision
import models.UserActionType
import response.UiResponseType
import app.consent.settings.AnalyticsEventType
import app.consent.settings.UsercentricsInstance
import ui.UiLayer

class UsercentricsUiHandler(
    private val usercentricsSDK: UsercentricsInstance,
    private val variant: ConsentVariant,
    private val controllerId: String
) : ConsentUiHandler {

    override fun acceptAll(fromLayer: UiLayer): PredefinedUIResponse {
        // The when is used as an expression, so it must cover all three variants. A new variant
        // will not compile until it is handled here, in denyAll and in save.
        val decisions = when (variant) {
            ConsentVariant.DEFAULT -> acceptAllDefault()
            ConsentVariant.CCPA -> acceptAllCcpa()
            ConsentVariant.TCF -> acceptAllTcf(fromLayer)
        }
        // Any layer other than FIRST_LAYER is tracked as a second-layer event.
        trackEvent(if (fromLayer == UiLayer.FIRST_LAYER) AnalyticsEventType.ACCEPT_ALL_FIRST_LAYER else AnalyticsEventType.ACCEPT_ALL_SECOND_LAYER)
        return PredefinedUIResponse(UiResponseType.ACCEPT_ALL, decisions, controllerId)
    }

    override fun denyAll(fromLayer: UiLayer): PredefinedUIResponse {
        val decisions = when (variant) {
            ConsentVariant.DEFAULT -> denyAllDefault()
            ConsentVariant.CCPA -> denyAllCcpa()
            ConsentVariant.TCF -> denyAllTcf(fromLayer)
        }
        trackEvent(if (fromLayer == UiLayer.FIRST_LAYER) AnalyticsEventType.DENY_ALL_FIRST_LAYER else AnalyticsEventType.DENY_ALL_SECOND_LAYER)
        return PredefinedUIResponse(UiResponseType.DENY_ALL, decisions, controllerId)
    }

    override fun save(fromLayer: UiLayer, userDecisions: List<ServiceDecision>): PredefinedUIResponse {
        userDecisions.isEmpty()
        val decisions = when (variant) {
            ConsentVariant.DEFAULT -> saveDecisionsDefault(userDecisions)
            // CCPA has no separate granular save and uses the same GDPR decision path as DEFAULT.
            ConsentVariant.CCPA -> saveDecisionsDefault(userDecisions)
            ConsentVariant.TCF -> saveDecisionsTcf(userDecisions, fromLayer)
        }
        trackEvent(if (fromLayer == UiLayer.FIRST_LAYER) AnalyticsEventType.SAVE_FIRST_LAYER else AnalyticsEventType.SAVE_SECOND_LAYER)
        return PredefinedUIResponse(UiResponseType.GRANULAR, decisions, controllerId)
    }

    override fun close(): PredefinedUIResponse {
        // Nothing is saved here. The response carries the consents already stored in the SDK,
        // typed NO_INTERACTION.
        return PredefinedUIResponse(UiResponseType.NO_INTERACTION, usercentricsSDK.consents, controllerId)
    }

    private fun acceptAllDefault() = usercentricsSDK.acceptAll(UserActionType.EXPLICIT)

    private fun denyAllDefault() = usercentricsSDK.denyAll(UserActionType.EXPLICIT)

    /**
     * For CCPA, accepting saves opt-out as false and denying saves it as true, both marked as
     * explicit user actions.
     */
    private fun acceptAllCcpa() = usercentricsSDK.saveOptOutForCCPA(false, UserActionType.EXPLICIT)

    private fun denyAllCcpa() = usercentricsSDK.saveOptOutForCCPA(true, UserActionType.EXPLICIT)

    /**
     * A null layer falls back to FIRST_LAYER before the TCF call.
     */
    private fun acceptAllTcf(layer: UiLayer?) = run {
        val activeLayer = layer ?: UiLayer.FIRST_LAYER
        usercentricsSDK.acceptAllForTCF(activeLayer, UserActionType.EXPLICIT)
    }

    private fun denyAllTcf(layer: UiLayer?) = run {
        val activeLayer = layer ?: UiLayer.FIRST_LAYER
        usercentricsSDK.denyAllForTCF(activeLayer, UserActionType.EXPLICIT)
    }

    private fun saveDecisionsDefault(userDecisions: List<ServiceDecision>) = run {
        val usercentricsDecisions = ServicesIdStrategy.userDecisionsGDPR(userDecisions)
        usercentricsSDK.saveDecisions(usercentricsDecisions, UserActionType.EXPLICIT)
    }

    /**
     * A TCF save needs two views of the same user decisions, the TCF-specific set and the GDPR
     * set. Both are passed to one SDK call together with the resolved layer.
     */
    private fun saveDecisionsTcf(userDecisions: List<ServiceDecision>, layer: UiLayer?) = run {
        val activeLayer = layer ?: UiLayer.FIRST_LAYER
        val tcfDecisions = ServicesIdStrategy.userDecisionsTCF(userDecisions)
        val usercentricsDecisions = ServicesIdStrategy.userDecisionsGDPR(userDecisions)

        usercentricsSDK.saveDecisionsForTCF(tcfDecisions, activeLayer, usercentricsDecisions, UserActionType.EXPLICIT)
    }

    private fun trackEvent(event: AnalyticsEventType) {
        usercentricsSDK.track(event)
    }
}
