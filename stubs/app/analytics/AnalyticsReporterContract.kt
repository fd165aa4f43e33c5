// Stand-in for the consent SDK UI kit's analytics-reporter interface.
package app.analytics

import app.consent.settings.AnalyticsEventType

interface AnalyticsReporterContract {
    fun report(eventType: AnalyticsEventType, settingsId: String, data: String?)
}
