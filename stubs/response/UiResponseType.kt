// Stand-in for the consent SDK's kinds of UI answer.
package response

enum class UiResponseType { ACCEPT_ALL, DENY_ALL, GRANULAR, NO_INTERACTION }
