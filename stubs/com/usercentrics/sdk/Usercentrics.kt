// Stand-in for the consent SDK's core data types (Usercentrics; no registry serves it). The
// stand-in keeps the user's decisions on the device; it fetches no settings from the vendor's
// servers, so its service list holds only the services the user decided on.
package com.usercentrics.sdk

enum class UsercentricsLoggerLevel { NONE }

data class UsercentricsOptions(
    val settingsId: String = "",
    val ruleSetId: String = "",
    val loggerLevel: UsercentricsLoggerLevel = UsercentricsLoggerLevel.NONE,
    val dataProcessingInFirstLayer: Boolean = false
)

class UsercentricsError(message: String) : Exception(message)

/** consents: each decided service's template id and its status. */
class UsercentricsReadyStatus(val shouldCollectConsent: Boolean, val consents: Map<String, Any>)

data class UsercentricsServiceConsent(val templateId: String, val status: Boolean)

data class UserDecision(val serviceId: String, val consent: Boolean)

class TCFUserDecisions(decisions: List<UserDecision>)

class TCFData(val tcString: String)

class UsercentricsSettings(val settingsId: String, val version: String, val interactionAnalytics: Boolean = false)

class UsercentricsLocation(val countryCode: String, val regionCode: String)

class UsercentricsCMPData(
    val settings: UsercentricsSettings,
    val userLocation: UsercentricsLocation,
    val activeVariant: config.ConsentVariant
)
