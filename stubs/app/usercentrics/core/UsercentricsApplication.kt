// Stand-in for the consent SDK's application (the SDK's parts built from its options) and the
// provider that builds it. This one builds nothing, so it has nothing to tear down.
package app.usercentrics.core

import android.content.Context
import com.usercentrics.sdk.UsercentricsOptions

interface UsercentricsApplication {
    fun tearDown(recreateAfterTearDown: Boolean)
}

interface UsercentricsProvider {
    fun provide(options: UsercentricsOptions, context: Context?): UsercentricsApplication
}

class UsercentricsApplicationImpl(options: UsercentricsOptions, context: Context?) : UsercentricsApplication {
    override fun tearDown(recreateAfterTearDown: Boolean) {}
}
