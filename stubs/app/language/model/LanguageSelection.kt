// Stand-in for the consent SDK's resolved language.
package app.language.model

import com.usercentrics.sdk.UsercentricsLocation

data class LanguageSelection(
    val selectedLanguage: String,
    val userLocation: UsercentricsLocation,
    val languagesEtagChanged: Boolean
)
