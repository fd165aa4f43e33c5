package ignite.connection

/** The Ignite client's connection to the service. */
class ConnectionCallback {
    /** Told of the service's answer to the client's authentication (Command.AuthCommand carries one). */
    interface AuthCallback
}
