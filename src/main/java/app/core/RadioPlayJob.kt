/*
 * Plays a radio message. Its audio is cached under cacheDir/radio and downloaded only when
 * missing, then a beep-and-file playback task is posted to the main handler. Errors are only
 * logged.
 */
package app.core

import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sound.SoundTask

class RadioPlayJob(val radio: ChatItem) {
    suspend fun run() {
        try {
            val dir = File(HazardClient.appContext.cacheDir, "radio").also { it.mkdirs() }

            // Files older than one hour (3,600,000 ms) are deleted first, so stale clips are
            // downloaded again.
            dir.listFiles()?.filter { System.currentTimeMillis() - it.lastModified() > 3600_000 }
                ?.forEach { it.delete() }
            val f = File(dir, "${radio.id}.m4a")
            if (!f.exists()) withContext(Dispatchers.IO) { downloadFile(radio.audio, f) }
            SpeechHandler.mainHandler.post(SoundTask(4, arrayOf("#beep", "#file:${f.absolutePath}")))
        } catch (e: Exception) {
            Log.w("Radio", "play ${radio.id}", e)
        }
    }
}
