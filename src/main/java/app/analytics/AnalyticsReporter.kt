package app.analytics

import analyticsapi.AnalyticsApi
import app.consent.settings.AnalyticsEventType
import dispatch.Dispatcher
import logger.Logger
import payload.AnalyticsPayloadFactory
import settings.SettingsService

/**
 * Reports analytics events through the analytics API when interaction analytics
 * are enabled in the current settings. Failures are logged.
 */
internal class AnalyticsReporter(
    private val analyticsApi: AnalyticsApi,
    private val settingsService: SettingsService,
    private val dispatcher: Dispatcher,
    private val logger: Logger,
) : AnalyticsReporterContract {

    override fun report(eventType: AnalyticsEventType, settingsId: String, data: String?) {
        // Any failure from the dispatched block goes to logger.error as "Request failed", along
        // with its cause.
        dispatcher.dispatch {
            // Only report when `interactionAnalytics` is enabled in the settings.
            val canReport = settingsService.getSettings()!!.data.interactionAnalytics
            if (canReport) {
                // A fresh payload is generated for each reported event.
                analyticsApi.report(eventType, settingsId, data, AnalyticsPayloadFactory.generate())
            }
        }.onFailure { logger.error("Request failed", it) }
    }
}
