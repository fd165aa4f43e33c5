/*
 * Holds the id of a reported error, which Gson reads from the JSON key id by field name.
 */
package com.evtavio.sdk.data.responses

data class ErrorReportSuccessResponse(
    val id: String
)
