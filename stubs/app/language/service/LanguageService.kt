// Stand-in for the consent SDK's language service.
package app.language.service

import com.usercentrics.sdk.UsercentricsLocation

interface LanguageService {
    val selectedLanguage: String?
    val userLocation: UsercentricsLocation?
    val languagesEtagChanged: Boolean

    suspend fun loadSelectedLanguage(
        deviceLanguage: String,
        internalUserId: String,
        externalUserId: String,
        forceDownloadLastEtag: Boolean
    )
}
