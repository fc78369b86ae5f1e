/*
 * Downloads an APK off the main thread, hands it to AppPrefs.installApk and keeps the file in
 * fileRef. Progress flows from the downloader's callback into downloadRef, and any exception is
 * turned into a message in errorRef.
 */
package app.core

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Updates downloadRef, fileRef and errorRef, which Compose state reads observe, while downloading
 * and installing.
 */
class DownloadFileCoroutine(
	private val ctx: Context,
	private val downloadRef: MutableState<Float?>,
	private val fileRef: MutableState<File?>,
	private val errorRef: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		try {
			try {
				// Zero is set before the download starts, so observers see progress begin at once
				// rather than staying null.
				downloadRef.value = 0f
				// The ApkDownloader instance is the block that withContext runs on the IO
				// dispatcher; its callback writes each progress value into downloadRef.
				val apk = withContext(Dispatchers.IO, ApkDownloader(ctx) { downloadRef.value = it })
				AppPrefs.installApk(ctx, apk)
				fileRef.value = apk
			} catch (e: Exception) { errorRef.value = "Не скачалось: ${e.message}" }
		} finally {
			// This runs on success and on failure, so downloadRef always ends null and progress is
			// never left showing.
			downloadRef.value = null
		}
	}
}
