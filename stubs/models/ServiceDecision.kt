// Stand-in for the consent SDK's UI types: a service's decision, and how the user made it.
package models

data class ServiceDecision(val serviceId: String, val consent: Boolean)

enum class UserActionType { EXPLICIT }
