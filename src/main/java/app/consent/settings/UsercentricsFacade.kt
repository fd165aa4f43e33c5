/*
 * Wraps UsercentricsCore in an object whose members delegate straight to it, with JVM annotations
 * so Java callers get static methods.
 */
package app.consent.settings

import android.content.Context
import com.usercentrics.sdk.UsercentricsError
import com.usercentrics.sdk.UsercentricsOptions
import com.usercentrics.sdk.UsercentricsReadyStatus

object UsercentricsFacade {

    @JvmStatic
    fun initialize(context: Context, options: UsercentricsOptions) {
        // The core is always set up with the application context
        UsercentricsCore.initialize(options, context.applicationContext)
    }

    @JvmStatic
    val instance: UsercentricsInstance get() = UsercentricsCore.getInstance()

    /**
     * Renamed to instanceOf on the JVM because the instance property's getter already takes the
     * getInstance signature.
     */
    @JvmName("instanceOf")
    fun getInstance(): UsercentricsInstance = instance

    @JvmStatic
    fun isReady(onSuccess: (UsercentricsReadyStatus) -> Unit, onFailure: (UsercentricsError) -> Unit) {
        // Forwards both callbacks unchanged.
        UsercentricsCore.isReady(onSuccess = onSuccess, onFailure = onFailure)
    }
}
