package ignite.handler

/** Handles the Ignite client's commands. */
class CommandHandler {
    /** Told when a callback command has run (Command.CallbackCommand carries one). */
    interface CommandCallback
}
