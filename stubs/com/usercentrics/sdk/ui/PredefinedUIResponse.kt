// Stand-in for the consent SDK's UI answer: what the user did, the consents after it, and the
// controller id that stored them.
package com.usercentrics.sdk.ui

import com.usercentrics.sdk.UsercentricsServiceConsent
import response.UiResponseType

class PredefinedUIResponse(
    val userInteraction: UiResponseType,
    val consents: List<UsercentricsServiceConsent>,
    val controllerId: String
)
