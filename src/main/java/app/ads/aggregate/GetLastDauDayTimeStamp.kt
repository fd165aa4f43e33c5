/*
 * Wraps one nullable Long named MAX and prints it as GetLastDauDayTimeStamp(MAX=…).
 */
package app.ads.aggregate

data class GetLastDauDayTimeStamp(
    val MAX: Long?,
){
    override fun toString(): String = "GetLastDauDayTimeStamp(" +
            """MAX=$MAX)""".trimMargin()


}
