package model

import kotlinx.serialization.Serializable

/**
 * One tracking event as it is stored and sent: the nine tracking fields (key, phase, component,
 * onTime, firstTime, count, status, additional_info, o_id), the build and tracking id of the
 * user, when it happened (seconds) and how often sending it failed.
 */
@Serializable
data class TrackingRecord(
    val key: String,
    val phase: String,
    val component: String,
    val onTime: String,
    val firstTime: String,
    val count: String,
    val status: String,
    val buildNumber: String,
    val timestamp: Long,
    val track_id: String,
    val retryCount: Int,
    val additional_info: String,
    val o_id: String,
)
