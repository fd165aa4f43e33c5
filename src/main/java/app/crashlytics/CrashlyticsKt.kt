/*
 * Adds Kotlin helpers for Crashlytics: a property returning the shared instance, and a
 * builder-lambda form for setting custom keys.
 */
package app.crashlytics

import com.google.firebase.Firebase as Services
import com.google.firebase.crashlytics.CustomKeysBuilder
import com.google.firebase.crashlytics.FirebaseCrashlytics as CrashReporter

inline val Services.crashlytics: CrashReporter
    get() = CrashReporter.getInstance()

fun CrashReporter.setCustomKeys(init: CustomKeysBuilder.() -> Unit) {
    val customKeysBuilder = CustomKeysBuilder(this)
    customKeysBuilder.init()
}
