/*
 * Wraps one OM SDK ad session, together with the AdEvents and MediaEvents objects created for it,
 * and turns each TrackingEvent into the matching OM SDK call. The owner calls startAdSession, then
 * adEventsLoaded, then recordEvent for each playback event, and finishAdSession at the end.
 * Impressions are posted to the main thread after delayInMills, while every other mapped event is
 * sent at once on the calling thread.
 */
package com.evtavio.sdk.services.openmeasurement.util

import android.os.Handler
import android.os.Looper
import com.evtavio.sdk.data.enums.TrackingEvent
import com.evtavio.sdk.interfaces.utility.IAMDebug
import com.iab.omid.library.audiomob.adsession.AdEvents
import com.iab.omid.library.audiomob.adsession.AdSession
import com.iab.omid.library.audiomob.adsession.media.InteractionType
import com.iab.omid.library.audiomob.adsession.media.MediaEvents
import com.iab.omid.library.audiomob.adsession.media.VastProperties

class MeasurementSession (
    private val adSession: AdSession,
    private val adDuration: Long,
    private val delayInMills: Long,
    private val amDebug: IAMDebug
) {
    /**
     * Both event objects are created at construction, before startAdSession runs, which OM SDK
     * requires for MediaEvents.
     */
    private val mediaEvents: MediaEvents = MediaEvents.createMediaEvents(adSession)
    private val adEvents: AdEvents = AdEvents.createAdEvents(adSession)

    fun adEventsLoaded(vastProps: VastProperties) {
        adEvents.loaded(vastProps)
    }

    fun finishAdSession() {
        adSession.finish()
    }

    @Throws(Exception::class)
    fun recordEvent(trackingEvent: TrackingEvent) {
        when (trackingEvent) {
            TrackingEvent.Impression -> {
                // For example, delayInMills 2000 sends the impression about two seconds later.
                // Errors there cannot reach the caller, so they are logged inside the runnable.
                Handler(Looper.getMainLooper()).postDelayed({
                    try {
                        adEvents.impressionOccurred()
                    } catch (e: Exception) {
                        amDebug.log("Open Measurement failed to record event (impression): ${e.message}")
                    }
                }, delayInMills)
            }
            TrackingEvent.Start -> {
                if (adDuration <= 0L) {
                    throw Exception("Invalid ad duration: $adDuration")
                }
                // adDuration is passed unchanged as the media duration, with player volume 1.0.
                mediaEvents.start(adDuration.toFloat(), 1.0f)
            }
            TrackingEvent.FirstQuartile -> {
                mediaEvents.firstQuartile()
            }
            TrackingEvent.Midpoint -> {
                mediaEvents.midpoint()
            }
            TrackingEvent.ThirdQuartile -> {
                mediaEvents.thirdQuartile()
            }
            TrackingEvent.Complete -> {
                mediaEvents.complete()
            }
            TrackingEvent.Pause -> {
                mediaEvents.pause()
            }
            TrackingEvent.Resume -> {
                mediaEvents.resume()
            }
            TrackingEvent.Skip -> {
                mediaEvents.skipped()
            }
            TrackingEvent.Clickthrough -> {
                mediaEvents.adUserInteraction(InteractionType.CLICK)
            }
            else -> {
                // Any other TrackingEvent entry throws, and OpenMeasurementService logs the
                // failure.
                throw Exception("Invalid tracking event: $trackingEvent")
            }
        }
    }

    fun startAdSession() {
        adSession.start()
    }
}
