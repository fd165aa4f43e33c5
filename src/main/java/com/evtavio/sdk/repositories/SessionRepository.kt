package com.evtavio.sdk.repositories

import com.evtavio.sdk.data.responses.FrequencyCapConfig

/**
 * Holds the settings of the current SDK session. Until a session configuration arrives the
 * frequency cap has a zero duration, which turns impression counting off.
 */
class SessionRepository {
    var frequencyCap: FrequencyCapConfig = FrequencyCapConfig(0)
}
