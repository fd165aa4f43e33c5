// Stand-in for the Evtavio audio-ad SDK's core (not served by any registry): its status enums.
package com.evtavio.sdk.data.enums

enum class FailureReason { NO_AD_AVAILABLE, PLAYBACK_FAILED }

enum class InitializationStatus { SUCCESS, FAILED }

enum class PauseAdEnum { PAUSED_BY_APP }
