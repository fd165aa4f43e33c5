/*
 * Cancellation exception that carries the cancelled job and an optional cause. Equality and
 * hashCode use the message, the job and the cause, so two instances for the same job and reason
 * compare equal. createCopy returns null, so the exception is not copied, and fillInStackTrace
 * stores an empty trace, so creating one captures no stack.
 */
package async.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CopyableThrowable
import kotlinx.coroutines.Job as CountdownJob

internal class JobCancellationException(
    message: String,
    cause: Throwable?,
    job: CountdownJob,
) : CancellationException(message), CopyableThrowable<JobCancellationException> {
    init {
        if (cause != null) initCause(cause)
    }

    @JvmField
    @Transient
    val job: CountdownJob = job

    override fun createCopy(): JobCancellationException? = null

    override fun equals(other: Any?): Boolean =
        other === this ||
            other is JobCancellationException && other.message == message && other.job == job && other.cause == cause

    /** Hashcode is computed of [message], [job] and original [cause]. */
    override fun hashCode(): Int = (message!!.hashCode() * 31 + job.hashCode()) * 31 + (cause?.hashCode() ?: 0)

    override fun fillInStackTrace(): Throwable {
        stackTrace = emptyArray()
        return this
    }

    override fun toString(): String = "${super.toString()}; job=$job"
}
