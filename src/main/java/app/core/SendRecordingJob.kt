/*
 * Uploads a recorded clip to the channel saved in preferences (default "near") with its length
 * in seconds. If the reply's heard count is 0, a toast says nobody is on the channel. A failure speaks
 * an error cue and shows the message in a toast.
 */
package app.core

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SendRecordingJob(private val recording: File, private val seconds: Double) {
    suspend fun run() {
            try {
                try {
                    val channel = AppUpdater.prefs.getString("channel", "near") ?: "near"
                    val r = withContext(Dispatchers.IO) { uploadRadio(channel, seconds, recording) as JSONObject }
                    if (r.optInt("heard") == 0) HazardClient.showToast("Отправлено, но сейчас на канале никого нет", null)
                } catch (e: Exception) {
                    SpeechHandler.say("c_fail")
                    HazardClient.showToast("Рация: не отправилось (${e.message})", null)
                }
            } finally {
                PttRecorder.sendingState.value = false
                recording.delete()
            }
    }
}
