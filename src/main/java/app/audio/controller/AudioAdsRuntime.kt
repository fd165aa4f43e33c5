package app.audio.controller

/**
 * The audio ads' runtime, a colon-separated string
 * "startPuzzle:cooldown:sessionCap:dailyCap:cancelCap": the first puzzle an audio ad may play on,
 * the seconds that must pass after an audio ad closes, the most audio ads per session and per
 * day, and how many cancels a day end audio ads for that day. -1 turns a limit off.
 */
class AudioAdsRuntime {
    var startPuzzle = 0
        private set
    var cooldown = -1L
        private set
    var sessionCap = -1
        private set
    var dailyCap = -1
        private set
    var cancelCap = -1
        private set

    /**
     * Keeps the previous values unless all five fields are whole numbers.
     */
    fun loadRuntime(data: String): Boolean {
        val fields = data.split(":").map { it.trim().toLongOrNull() }
        if (fields.size != 5 || fields.any { it == null }) return false
        startPuzzle = fields[0]!!.toInt()
        cooldown = fields[1]!!
        sessionCap = fields[2]!!.toInt()
        dailyCap = fields[3]!!.toInt()
        cancelCap = fields[4]!!.toInt()
        return true
    }

    override fun toString(): String =
        "AudioAdsRuntime(startPuzzle=$startPuzzle, cooldown=$cooldown, sessionCap=$sessionCap, " +
                "dailyCap=$dailyCap, cancelCap=$cancelCap)"
}
