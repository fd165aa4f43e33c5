// Stand-in for the consent SDK's language resolution types.
package app.language

import app.language.model.LanguageSelection

interface LanguageResolver {
    suspend fun resolveLanguage(
        deviceLanguage: String,
        internalUserId: String,
        externalUserId: String,
        forceDownloadLastEtag: Boolean
    ): Result<LanguageSelection>
}
