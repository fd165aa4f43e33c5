package com.evtavio.sdk.data.models

/**
 * One open-measurement verification script: the vendor key, the script URL and its optional
 * parameters (the same fields as the response's OMVerification).
 */
data class VerificationNode(
    val vendor: String,
    val resource: String,
    val parameters: String?
)
