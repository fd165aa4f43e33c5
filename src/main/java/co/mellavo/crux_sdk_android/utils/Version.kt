package co.mellavo.crux_sdk_android.utils

/**
 * The version of the crux SDK's native side, which Dart reads through getNativeSdkVersion.
 */
class Version {
    fun getNativeSdkVersion(): String = NATIVE_SDK_VERSION

    private companion object {
        const val NATIVE_SDK_VERSION = "1.0.0"
    }
}
