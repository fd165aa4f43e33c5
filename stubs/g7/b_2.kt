// Stand-in for the UID2 Android SDK's exception type (obfuscated name g7.b_2 in the game's build).
package g7

open class b_2(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
