// Stand-in for the consent SDK's mapping of the UI's service decisions to the SDK's decisions.
package com.usercentrics.sdk.models.settings

import com.usercentrics.sdk.TCFUserDecisions
import com.usercentrics.sdk.UserDecision
import models.ServiceDecision

object ServicesIdStrategy {
    fun userDecisionsGDPR(decisions: List<ServiceDecision>): List<UserDecision> =
        decisions.map { UserDecision(it.serviceId, it.consent) }

    fun userDecisionsTCF(decisions: List<ServiceDecision>): TCFUserDecisions =
        TCFUserDecisions(userDecisionsGDPR(decisions))
}
