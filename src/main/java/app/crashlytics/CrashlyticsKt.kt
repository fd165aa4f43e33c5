package app.crashlytics

import crashreporting.CrashReporter
import services.Services

inline val Services.crashlytics: CrashReporter
    get() = CrashReporter.getInstance()

/**
 * The builder wraps this reporter; init runs against it and nothing is returned.
 */
fun CrashReporter.setCustomKeys(init: CustomKeysBuilder.() -> Unit) {
    val customKeysBuilder = CustomKeysBuilder(this)
    customKeysBuilder.init()
}
