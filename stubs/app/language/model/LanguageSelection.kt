// Stand-in for the consent SDK's resolved language.
package app.language.model

import com.usercentrics.sdk.UsercentricsLocation

class LanguageSelection(
    selectedLanguage: String,
    userLocation: UsercentricsLocation,
    languagesEtagChanged: Boolean
)
