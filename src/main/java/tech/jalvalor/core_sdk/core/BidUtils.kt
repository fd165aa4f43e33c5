package tech.jalvalor.core_sdk.core

/**
 * Bit checks on the kinds the server sends as flags.
 */
object BidUtils {
    /** Whether type has a bit of mask set; 15 admits the four basic kinds. */
    fun isAllowed(mask: Int, type: Int): Boolean = (mask and type) != 0
}
