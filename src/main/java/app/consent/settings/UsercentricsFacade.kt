package app.consent.settings

import android.content.Context
import callbacks.Function1
import com.usercentrics.sdk.UsercentricsOptions

object UsercentricsFacade {

    @JvmStatic
    fun initialize(context: Context, options: UsercentricsOptions) {
        // The core is always set up with the application context
        UsercentricsCore.initialize(options, context.applicationContext)
    }

    /**
     * Reads the core instance on every access; nothing is cached here.
     */
    @JvmStatic
    val instance: UsercentricsInstance get() = UsercentricsCore.getInstance()

    @JvmStatic
    fun isReady(onSuccess: Function1<*, *>, onFailure: Function1<*, *>) {
        // Forwards both callbacks unchanged, and the star projections accept any Function1.
        UsercentricsCore.isReady(onSuccess = onSuccess, onFailure = onFailure)
    }
}
