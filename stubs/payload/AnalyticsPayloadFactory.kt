// Stand-in for the consent SDK's analytics payload and its factory (one payload per reported event).
package payload

class AnalyticsPayload

object AnalyticsPayloadFactory {
    fun generate(): AnalyticsPayload = AnalyticsPayload()
}
