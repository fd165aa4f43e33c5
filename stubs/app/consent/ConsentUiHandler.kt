// Stand-in for the consent SDK's UI-kit contract: what the consent layers do on each user action.
package app.consent

import com.usercentrics.sdk.ui.PredefinedUIResponse
import models.ServiceDecision
import ui.UiLayer

interface ConsentUiHandler {
    fun acceptAll(fromLayer: UiLayer): PredefinedUIResponse
    fun denyAll(fromLayer: UiLayer): PredefinedUIResponse
    fun save(fromLayer: UiLayer, userDecisions: List<ServiceDecision>): PredefinedUIResponse
    fun close(): PredefinedUIResponse
}
