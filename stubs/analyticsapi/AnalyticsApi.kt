// Stand-in for the consent SDK's analytics API (its request to the SDK's analytics server).
package analyticsapi

import app.consent.settings.AnalyticsEventType
import payload.AnalyticsPayload

interface AnalyticsApi {
    fun report(eventType: AnalyticsEventType, settingsId: String, data: String?, payload: AnalyticsPayload)
}
