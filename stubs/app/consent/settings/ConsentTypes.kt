// Stand-in for the consent SDK's UI-kit settings types: the analytics events its UI reports and
// the text alignment of a title.
package app.consent.settings

enum class AnalyticsEventType {
    ACCEPT_ALL_FIRST_LAYER,
    ACCEPT_ALL_SECOND_LAYER,
    DENY_ALL_FIRST_LAYER,
    DENY_ALL_SECOND_LAYER,
    SAVE_FIRST_LAYER,
    SAVE_SECOND_LAYER
}

enum class TextAlignment
