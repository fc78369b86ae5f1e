/*
 * Streams an HTTP response body into a local file and returns the number of bytes written. A
 * non-success status throws ApiException before the file is opened, so a failed request never
 * truncates or creates the file.
 */
package app.core

import java.io.File
import java.io.FileOutputStream

suspend fun downloadFile(url: String, file: File): Long {
    val client = SupermapApi.client
    val request = SupermapApi.buildRequest(url).build()

    client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) {
            throw ApiException(response.code, "HTTP ${response.code}")
        }

        return FileOutputStream(file).use { output ->
            val input = response.body!!.byteStream()
            var downloadedBytes = 0L
            val buffer = ByteArray(8 * 1024)
            var read: Int

            read = input.read(buffer)
            // A negative read marks end of stream, so the loop stops there and the running total
            // is returned.
            while (read >= 0) {
                output.write(buffer, 0, read)
                downloadedBytes += read
                read = input.read(buffer)
            }
            downloadedBytes
        }
    }
}
