/*
 * Default UsercentricsProvider that builds a new UsercentricsApplicationImpl from the given
 * options and context on each call.
 */
package app.usercentrics.core

import android.content.Context
import com.usercentrics.sdk.UsercentricsOptions

class UsercentricsProviderFactory : UsercentricsProvider {

    override fun provide(options: UsercentricsOptions, context: Context?): UsercentricsApplication =
        UsercentricsApplicationImpl(options, context)
}
