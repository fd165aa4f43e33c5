package ignite.executor

/** Runs the Ignite client's commands one after another. */
class CommandExecutor {
    /** Told when a command has finished (Command carries one; nothing here calls it yet). */
    interface CommandCompleteListener
}
