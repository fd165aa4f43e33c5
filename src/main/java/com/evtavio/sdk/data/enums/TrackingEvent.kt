package com.evtavio.sdk.data.enums

/**
 * Playback and interaction events. Callers pass an event as its ordinal, so the order of the
 * entries is part of the contract and must not change.
 */
enum class TrackingEvent {
    Impression,
    Start,
    FirstQuartile,
    Midpoint,
    ThirdQuartile,
    Complete,
    Pause,
    Resume,
    Skip,
    Clickthrough
}
