package util

import java.util.Collections

/**
 * Short stack traces for error reports: the throwable, then at most `maxFrames` of its frames.
 */
object StackTraceHelper {

    fun stackTraceLines(t: Throwable, maxFrames: Int): List<String> =
        listOf(t.toString()) + t.stackTrace.take(maxFrames).map { "at $it" }

    fun getStackTrace(t: Throwable, maxFrames: Int): List<String> = stackTraceLines(t, maxFrames)

    fun lines(t: Throwable, maxFrames: Int): List<String> = stackTraceLines(t, maxFrames)
}

fun Throwable.stackTraceLines(maxFrames: Int): List<String> = StackTraceHelper.stackTraceLines(this, maxFrames)

fun Throwable.getStackTrace(maxFrames: Int): List<String> = StackTraceHelper.stackTraceLines(this, maxFrames)

fun <T> newSynchronizedList(): MutableList<T> = Collections.synchronizedList(ArrayList())
