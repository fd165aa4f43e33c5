// Stand-in for Crashlytics' custom-keys builder (com.google.firebase.crashlytics.CustomKeysBuilder).
package com.google.firebase.crashlytics

class CustomKeysBuilder(crashlytics: FirebaseCrashlytics)
