/*
 * Keeps one lazily created manager and an optional provider in its companion. The manager caches a
 * single UsercentricsApplication built from the last options and context, plus a single
 * HttpClient. setInitialValues must run before provide, because createApplication dereferences
 * options with !!. Options that differ from earlier ones discard the cached application so that
 * the next provide rebuilds it; the first options do not. setProvider and tearDown discard the
 * application as well, and the companion tearDown also drops the manager itself.
 */
package app.usercentrics.core

import http.HttpClient
import dispatch.Dispatcher
import android.content.Context
import com.usercentrics.sdk.UsercentricsOptions
import httpfactory.HttpClientBuilder

internal class UsercentricsManager {

    companion object {
        internal var instance: UsercentricsManager? = null
            private set
        internal var provider: UsercentricsProvider? = null
            private set

        /**
         * Creates the manager on first use; later calls return the same object until tearDown sets
         * it to null.
         */
        internal fun instance(): UsercentricsManager =
            instance ?: UsercentricsManager().also { instance = it }

        fun provide(): UsercentricsApplication =
            instance().ensureApplication()

        /**
         * The client is cached, so timeout and dispatcher only matter on the first call; later
         * calls return that client whatever arguments they pass.
         */
        fun provideHttpClient(
            timeout: Long,
            dispatcher: Dispatcher
        ): HttpClient = instance().createHttpClient(timeout, dispatcher)

        fun setInitialValues(options: UsercentricsOptions, context: Context?) =
            instance().initialize(options, context)

        /**
         * Does not create a manager; the new provider is used at the next provide because the
         * cached application is dropped.
         */
        fun setProvider(p: UsercentricsProvider?) {
            provider = p
            instance?.tearDown()
        }

        fun tearDown(recreateAfterTearDown: Boolean) {
            instance?.tearDown(
                recreateAfterTearDown
            )
            instance = null
        }
    }

    internal var application: UsercentricsApplication? = null
    internal var options: UsercentricsOptions? = null
    private var context: Context? = null
    private var httpClient: HttpClient? = null

    private fun createApplication(): UsercentricsApplication {
        // Falls back to UsercentricsProviderFactory and stores it in the companion, so it is kept
        // for later rebuilds.
        if (provider == null) provider = UsercentricsProviderFactory()
        return provider!!.provide(options!!, context)
    }

    private fun createHttpClient(timeout: Long, dispatcher: Dispatcher): HttpClient {
        if (httpClient == null) httpClient =
            HttpClientBuilder().buildHttpClient(timeout, dispatcher)

        return httpClient!!
    }

    private fun ensureApplication(): UsercentricsApplication =
        application ?: createApplication().also { application = it }

    private fun initialize(options: UsercentricsOptions, context: Context?) {
        // The context is replaced even when the options are equal and nothing is torn down.
        this.context = context
        val didUpdate = applyOptions(options)
        if (didUpdate) {
            tearDown()
        }
    }

    /**
     * Trace: with no options stored it stores them and returns false; equal options return false;
     * different options after earlier ones are stored and return true.
     */
    private fun applyOptions(options: UsercentricsOptions): Boolean {
        if (this.options == options) return false
        val didInit = (this.options != null)
        this.options = options
        return didInit
    }

    private fun tearDown(recreateAfterTearDown: Boolean = false) {
        // Failures inside the application's tearDown are swallowed so that the reference is always
        // cleared.
        runCatching { application?.tearDown(recreateAfterTearDown) }
        application = null
    }
}
