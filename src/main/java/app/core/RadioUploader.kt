/*
 * Posts an audio file to the radio endpoint, with the channel and duration in the query.
 */
package app.core

import java.io.File
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody

suspend fun uploadRadio(ch: String, sec: Double, f: File): Any? {
    // Locale.US keeps a dot separator, so 3.14159 seconds becomes "3.1".
    val url = "/v1/radio?ch=$ch&dur=${String.format(Locale.US, "%.1f", sec)}"
    val body = f.asRequestBody("audio/mp4".toMediaType())
    val request = SupermapApi.buildRequest(url)
    request.method("POST", body)
    return SupermapApi.execute(request.build())
}
