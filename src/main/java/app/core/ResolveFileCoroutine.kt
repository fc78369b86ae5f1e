/*
 * Installs the update APK. It reuses a file already kept in fileRef, or downloads one on the IO
 * dispatcher and keeps it there, so a retry skips the download. Any earlier error is cleared
 * first, and a new failure writes its message to errorRef.
 */
package app.core

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ResolveFileCoroutine(
	private val ctx: Context,
	private val errorRef: MutableState<String?>,
	private val fileRef: MutableState<File?>,
	private val downloadRef: MutableState<Float?>,
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		errorRef.value = null
		try {
			// download only when no file was fetched before
			val file = fileRef.value ?: withContext(Dispatchers.IO, ApkDownloader(ctx) { downloadRef.value = it }).also { fileRef.value = it }
			// Progress is forced to 1f even when a cached file is reused, so the indicator shows
			// the download as complete before install.
			downloadRef.value = 1f
			AppPrefs.installApk(ctx, file)
		} catch (e: Exception) {
			errorRef.value = "Не скачалось: ${e.message}"
			// Progress is cleared only here; after a successful install it stays at 1f.
			downloadRef.value = null
		}
	}
}
