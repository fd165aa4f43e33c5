// Stand-in for the UID2 Android SDK's manager (obfuscated name g7.k_2 in the game's build).
package g7

import android.content.Context

/**
 * Keeps the current identity and answers the identity calls. It reaches no operator: a new identity
 * can only come from setIdentity, so generateIdentity answers success when an identity is set and
 * failure when there is none.
 */
class k_2 private constructor() {

    /** An established identity: the token the ad networks get. */
    class Identity(val advertisingToken: String)

    enum class Status { NO_IDENTITY, ESTABLISHED, OPT_OUT }

    /** The result of generateIdentity: b_2 success, a_2 failure with its exception. */
    sealed class c_2 {
        class b_2 : c_2()
        class a_2(private val ex: g7.b_2) : c_2() {
            fun getEx(): g7.b_2 = ex
        }
    }

    var currentIdentity: Identity? = null
        private set
    var currentIdentityStatus: Status = Status.NO_IDENTITY
        private set
    private var initialized = false
    private var onInitialized: (() -> Unit)? = null

    /** Runs the listener once the manager is initialised (at once when it already is). */
    fun setOnInitialized(listener: () -> Unit) {
        onInitialized = listener
        if (initialized) listener()
    }

    fun setIdentity(identity: Identity) {
        currentIdentity = identity
        currentIdentityStatus = Status.ESTABLISHED
    }

    fun generateIdentity(request: h7.b_2, subscriptionId: String, publicKey: String, onResult: (c_2) -> Unit) {
        if (currentIdentity != null) {
            onResult(c_2.b_2())
        } else {
            onResult(c_2.a_2(b_2("no UID2 operator reachable for ${request.javaClass.simpleName}")))
        }
    }

    fun getAdvertisingToken(): String? = currentIdentity?.advertisingToken

    companion object {
        private var instance: k_2? = null

        fun init(context: Context, serverUrl: String) {
            if (instance != null) return
            val manager = k_2()
            instance = manager
            manager.initialized = true
            manager.onInitialized?.invoke()
        }

        fun getInstance(): k_2 = instance ?: throw IllegalStateException("UID2Manager not initialised")
    }
}
