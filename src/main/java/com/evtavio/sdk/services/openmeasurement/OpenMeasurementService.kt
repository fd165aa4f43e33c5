/*
 * Wraps the Open Measurement SDK for one audio ad flow. start activates the SDK once and stores
 * the version, and registerVerificationNode queues vendor scripts. startMeasurement builds an ad
 * session from those nodes and the given views, recordEvent forwards tracking events by index, and
 * stopMeasurement finishes the session. Calls must follow that order, because checkStarted blocks
 * measurement until start has set isStarted and the SDK reports itself active. recordEvent, start,
 * startMeasurement and stopMeasurement log failures through amDebug and answer with a Boolean, and
 * the private execute methods also log their own errors.
 */
package com.evtavio.sdk.services.openmeasurement

import android.content.Context
import android.view.View
import com.evtavio.sdk.data.enums.TrackingEvent
import com.evtavio.sdk.data.models.VerificationNode
import com.evtavio.sdk.interfaces.utility.IAMDebug
import com.evtavio.sdk.services.openmeasurement.util.AdSessionFactory
import com.evtavio.sdk.services.openmeasurement.util.MeasurementSession
import com.iab.omid.library.audiomob.Omid
import com.iab.omid.library.audiomob.adsession.media.Position
import com.iab.omid.library.audiomob.adsession.media.VastProperties

class OpenMeasurementService(context: Context, private val amDebug: IAMDebug) {
    /**
     * Kept from the constructor argument and used both to activate the SDK and, through the
     * factory, to read the OM SDK script from assets.
     */
    private var applicationContext: Context
    /**
     * Set by executeStart only after the null and empty checks pass, then passed as the partner
     * version of every ad session.
     */
    private var evtavioVersion: String? = null
    /**
     * Becomes true only after Omid.activate runs and Omid.isActive confirms it; start and
     * checkStarted both read it.
     */
    private var isStarted = false
    /**
     * Holds the session from the last successful startMeasurement; recordEvent and stopMeasurement
     * refuse to act while it is null.
     */
    private var measurementSession: MeasurementSession? = null
    /**
     * Filled by registerVerificationNode before measurement, read when the ad session is built,
     * and emptied by stopMeasurement.
     */
    private var verificationNodes: MutableList<VerificationNode> = ArrayList()

    init {
        applicationContext = context
    }

    /**
     * Throws when start has not completed, or when the SDK is no longer active even though start
     * did complete.
     */
    private fun checkStarted() {
        if (!this.isStarted) {
            throw Exception("Not started.")
        } else if (!Omid.isActive()) {
            throw Exception("Omid is not active.")
        }
    }

    private fun executeStartMeasurement(duration: Long,
                                        skipOffset: Long,
                                        isSkippable: Boolean,
                                        view: View?,
                                        delayInMills: Long,
                                        skipButton: View?,
                                        countdownText: View?,
                                        adProgressBar: View?,
                                        reportButton: View?,
                                        infoIcon: View?,
                                        contentLoaded: Boolean,
                                        muteIcon: View?,
                                        unmuteIcon: View?) {
        try {
            checkStarted()
            // A zero duration is refused here; negative values pass this check but make the Start
            // event throw later in MeasurementSession.
            if (duration == 0L) throw Exception("duration is invalid: 0.")
            // customReferenceData is always null on this path.
            val adSession = AdSessionFactory.getNativeAdSession(applicationContext,
                null,
                verificationNodes,
                evtavioVersion,
                view,
                skipButton,
                countdownText,
                adProgressBar,
                reportButton,
                infoIcon,
                contentLoaded,
                amDebug,
                muteIcon,
                unmuteIcon)
            val session = MeasurementSession(adSession, duration, delayInMills, amDebug)
            // The session is started before the loaded event is sent, as OM SDK expects. It is
            // stored only after both calls succeed, so a failure leaves any earlier session in
            // place.
            session.startAdSession()
            // Skippable ads pass skipOffset, converted to Float, as the skip point; non-skippable
            // ads ignore it. Both kinds are marked autoplay and standalone.
            session.adEventsLoaded(if (isSkippable) VastProperties.createVastPropertiesForSkippableMedia(skipOffset.toFloat(), true, Position.STANDALONE) else VastProperties.createVastPropertiesForNonSkippableMedia(true, Position.STANDALONE))
            measurementSession = session
            amDebug.log("Open Measurement ad session started.")
        } catch (e: Exception) {
            amDebug.log("Open Measurement failed to start measuring ad session: ${e.message}")
        }
    }

    fun recordEvent(event: Int): Boolean {
        try {
            executeRecordEvent(event)
        } catch (e: Exception) {
            amDebug.log("Open Measurement record event runnable failed: ${e.message}")
            return false
        }
        return true
    }

    /**
     * Adds the node even before start, logging only a warning. Nodes take effect at the next
     * startMeasurement, and unlike the other public methods a failure here is rethrown.
     */
    @Throws(Exception::class)
    fun registerVerificationNode(vendor: String, resource: String, parameters: String?) {
        try {
            if (!this.isStarted) amDebug.log("OMIDEvtavioSDK is not activated.")
            verificationNodes.add(VerificationNode(vendor, resource, parameters))
        } catch (e: Exception) {
            amDebug.log("Failed to register verification node: $e")
            throw Exception("OM SDK failed to activate: ${e.message}")
        }
    }

    fun start(version: String?): Boolean {
        return try {
            // Repeat calls return true at once without activating the SDK again.
            if (this.isStarted) return true
            executeStart(version)
            true
        } catch (e: Exception) {
            amDebug.log("Open Measurement start runnable failed: ${e.message}")
            false
        }
    }

    fun startMeasurement(duration: Long,
                         skipOffset: Long,
                         isSkippable: Boolean,
                         view: View?,
                         impressionDelay: Long,
                         skipButton: View?,
                         countdownText: View?,
                         adProgressBar: View?,
                         reportButton: View?,
                         infoIcon: View?,
                         contentLoaded: Boolean,
                         muteIcon: View?,
                         unmuteIcon: View?): Boolean {
        try {
            // Checked here as well, so an unstarted service returns false instead of only logging
            // inside executeStartMeasurement.
            checkStarted()
            executeStartMeasurement(duration,
                skipOffset,
                isSkippable,
                view,
                impressionDelay,
                skipButton,
                countdownText,
                adProgressBar,
                reportButton,
                infoIcon,
                contentLoaded,
                muteIcon,
                unmuteIcon)
        } catch (e: Exception) {
            amDebug.log("Open Measurement start measurement runnable failed: ${e.message}")
            return false
        }
        return true
    }

    fun stopMeasurement(): Boolean {
        try {
            executeStopMeasurement()
        } catch (e: Exception) {
            amDebug.log("Open Measurement stop measurement runnable failed: ${e.message}")
            return false
        }
        return true
    }

    private fun executeRecordEvent(event: Int) {
        try {
            // event is an index into TrackingEvent.entries, so 0 maps to the first declared entry;
            // an out-of-range index throws and is logged below.
            val mappedEvent = TrackingEvent.entries[event]
            if (this.measurementSession == null) {
                throw Exception("No active measurement session.")
            }
            measurementSession?.recordEvent(mappedEvent)
            amDebug.log("Open Measurement $mappedEvent event recorded.")
        } catch (e: Exception) {
            amDebug.log("Open Measurement failed to record event ($event): ${e.message}")
        }
    }

    private fun executeStart(version: String?) {
        try {
            // Checks run in order: already started, then null, then empty. Each failure stops
            // before the SDK is touched.
            if (this.isStarted) throw Exception("Already started.")
            if (version == null) throw Exception("Version is null.")
            if (version.isEmpty()) throw Exception("Version is empty.")
            evtavioVersion = version
            Omid.activate(applicationContext)
            // isStarted stays false if activation did not take, so start can be tried again later.
            if (!Omid.isActive()) {
                throw Exception("Omid didn't activate.")
            }
            this.isStarted = true
            amDebug.log("Open Measurement started (SDK: $version).")
        } catch (e: Exception) {
            amDebug.log("Open Measurement failed to start: OM SDK failed to activate: ${e.message}")
        }
    }

    private fun executeStopMeasurement() {
        try {
            if (this.measurementSession == null) {
                throw Exception("No active measurement session.")
            }
            measurementSession?.finishAdSession()
            // Nodes are cleared so that the next ad session is built only from nodes registered
            // after this stop.
            this.verificationNodes.clear()
            amDebug.log("Open Measurement ad session finished.")
        } catch (e: Exception) {
            amDebug.log("Open Measurement failed to finish ad session: ${e.message}")
        }
    }
}
