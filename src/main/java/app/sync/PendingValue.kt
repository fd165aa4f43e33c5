package app.sync

interface PendingValue {
    val value: Any?
    suspend fun await(): Any?

    // A value that is already available; awaiting it returns it at once.
    @JvmInline
    value class Value<T>(override val value: T): PendingValue {
        override suspend fun await(): Any? {
            return value
        }
    }

    companion object {
        /**
         * Shared, already-available Unit result: awaiting it returns Unit without suspending.
         */
        val unit: Value<Unit> = Value(Unit)
    }
}
