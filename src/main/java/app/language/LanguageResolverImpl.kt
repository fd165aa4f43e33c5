/*
 * Wraps the language service's load in a Result. After loading for the device language and user
 * ids, it packs the service's selected language, user location and etag-changed flag into a
 * LanguageSelection.
 */
package app.language

import app.language.model.LanguageSelection
import app.language.service.LanguageService

class LanguageResolverImpl(
    private val languageService: LanguageService
) : LanguageResolver {

    override suspend fun resolveLanguage(
        deviceLanguage: String,
        internalUserId: String,
        externalUserId: String,
        forceDownloadLastEtag: Boolean
    ): Result<LanguageSelection> {
        return try {
            languageService.loadSelectedLanguage(
                deviceLanguage,
                internalUserId,
                externalUserId,
                forceDownloadLastEtag
            )

            // These fields are read after the load returns; if selectedLanguage or userLocation is
            // still null, the !! throws and the catch turns that into a failure.
            val localeResolved = LanguageSelection(
                languageService.selectedLanguage!!,
                languageService.userLocation!!,
                languageService.languagesEtagChanged
            )
            Result.success(localeResolved)
        } catch (ex: Exception) {
            // Catching Exception in a suspend function also turns coroutine cancellation into a
            // failed Result.
            Result.failure(ex)
        }
    }
}
