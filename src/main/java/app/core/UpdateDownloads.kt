package app.core

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** The latest version the server offers (/v1/version): versionCode, versionName, notes. Blocking. */
fun FetchLatestVersion(): JSONObject {
    SupermapApi.client.newCall(SupermapApi.buildRequest("/v1/version").build()).execute().use { response ->
        if (!response.isSuccessful) throw ApiException(response.code, "HTTP ${response.code}")
        return JSONObject(response.body!!.string())
    }
}

/**
 * Downloads the update APK (/v1/apk) into the cache dir, a FileProvider root, and returns the file.
 * Progress goes to onProgress as 0f..1f while Content-Length is known.
 */
class ApkDownloader(private val ctx: Context, private val onProgress: (Float) -> Unit) : suspend (CoroutineScope) -> File {
    override suspend fun invoke(scope: CoroutineScope): File {
        val file = File(ctx.cacheDir, "update.apk")
        SupermapApi.client.newCall(SupermapApi.buildRequest("/v1/apk").build()).execute().use { response ->
            if (!response.isSuccessful) throw ApiException(response.code, "HTTP ${response.code}")
            val body = response.body!!
            val total = body.contentLength()
            onProgress(0f)
            FileOutputStream(file).use { output ->
                val input = body.byteStream()
                val buffer = ByteArray(8 * 1024)
                var done = 0L
                var read = input.read(buffer)
                while (read >= 0) {
                    output.write(buffer, 0, read)
                    done += read
                    if (total > 0) onProgress(done.toFloat() / total)
                    read = input.read(buffer)
                }
            }
        }
        onProgress(1f)
        return file
    }
}
