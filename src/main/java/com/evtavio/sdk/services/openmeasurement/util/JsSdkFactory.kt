/*
 * Reads the OM SDK JavaScript bundled in the app's assets into a UTF-8 string; a read failure is
 * logged and rethrown to the session builder.
 */
package com.evtavio.sdk.services.openmeasurement.util

import android.content.Context
import com.evtavio.sdk.interfaces.utility.IAMDebug
import java.io.IOException
import java.io.InputStream
import java.nio.charset.StandardCharsets

object JsSdkFactory {
    private const val FILE_NAME = "omsdk/omsdk-v1.js"

    @Throws(IOException::class)
    fun getJsSdk(context: Context, amDebug: IAMDebug): String {
        return try {
            val inputStream: InputStream = context.assets.open(FILE_NAME)
            inputStream.use { stream ->
                var size = stream.available()
                val buffer = ByteArray(size)
                size = stream.read(buffer)
                // The string is built from the byte count that read returned, not from the buffer
                // size.
                String(buffer, 0, size, StandardCharsets.UTF_8)
            }
        } catch (e: IOException) {
            amDebug.log("Evtavio OpenMeasurement, Failed to load OM SDK JS.")
            throw e
        }
    }
}
