/*
 * Records push-to-talk voice clips to a cache file and hands finished ones to an upload job.
 * startRecording sets up MediaRecorder and records its state in recorder, recordFile, startTime
 * and recordingState. stopRecording reads and clears that state, then either discards the clip or
 * launches SendRecordingJob on HazardClient's scope. A non-null recorder means a recording is
 * active: a start during recording returns true at once, and a stop without one does nothing. A
 * successful start posts PttActiveTask(true), and both a failed start and a stop post
 * PttActiveTask(false).
 */
package app.core

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import androidx.core.content.ContextCompat
import app.core.HazardClient.scope
import app.core.HazardClient.showToast
import app.core.VoicePlayer.playChime
import app.core.VoicePlayer.beep
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.io.File

object PttRecorder {

    @JvmField
    val recordingState = MutableStateFlow(false)

    val sendingState = MutableStateFlow(false)

    /**
     * Non-null only while recording; both start and stop check this field first.
     */
    var recorder: MediaRecorder? = null

    var recordFile: File? = null

    /**
     * elapsedRealtime in ms when recording began, used to measure the clip's length.
     */
    var startTime = 0L
    fun hasMicPermission(ctx: Context): Boolean = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED

    @JvmStatic
    fun sendMessage(c: ChatItem) {
        val files = c.audioPath
        // There is nothing to send when audioPath is empty.
        if (files.isEmpty()) return

        scope.launch {
            try {
                RadioPlayJob(c).run()
            } catch (e: Exception) {
                showToast("Не удалось отправить аудиосообщение", null)
                Log.e("ptt-upload", "audio upload failed", e)
            }
        }
    }

    @JvmStatic
    fun startRecording(ctx: Context): Boolean {
        // Already recording counts as success, so a repeated press does not start a second
        // recorder.
        if (recorder != null) return true
        if (!HelpNotifier.ensureLoggedIn()) return false
        if (!hasMicPermission(ctx)) {
            showToast("Разрешите микрофон для рации", null)
            return false
        }
        SpeechHandler.handler.post(PttActiveTask(true))
        playChime(beep, durationMs = 110)
        // Vibration failures are swallowed so that haptics never block recording.
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                val vm = ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                vm.defaultVibrator.vibrate(VibrationEffect.createOneShot(35L, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                (ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(
                    VibrationEffect.createOneShot(
                    35,
                    VibrationEffect.DEFAULT_AMPLITUDE
                ))
            }
        } catch (_: Exception) {
        }
        // The name includes elapsedRealtime, so successive clips get distinct files.
        val file = File(ctx.cacheDir, "ptt-${SystemClock.elapsedRealtime()}.m4a")
        var r: MediaRecorder? = null
        return try {
            @Suppress("DEPRECATION")
            r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(ctx) else MediaRecorder()
            // MediaRecorder needs the source, then the output format, then the encoder, and the
            // output file before prepare; a different order makes these setters throw.
            r.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioChannels(1)
            r.setAudioSamplingRate(16000)
            r.setAudioEncodingBitRate(32000)
            // At 30 s the info listener stops the clip and sends it, as if the button had been
            // released.
            r.setMaxDuration(30_000)
            r.setOutputFile(file.absolutePath)
            r.setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    stopRecording(ctx, cancel = false)
                }
            }
            r.prepare()
            r.start()
            // State is set only after start succeeds, so a failed start leaves recorder null.
            recorder = r
            recordFile = file
            startTime = SystemClock.elapsedRealtime()
            recordingState.value = true
            true
        } catch (e: Exception) {
            Log.w("Radio", "start", e)
            // On failure the recorder is released, the empty file removed and the active signal
            // posted above turned off.
            r?.release()
            file.delete()
            SpeechHandler.handler.post(PttActiveTask(false))
            showToast("Микрофон занят другим приложением", null)
            false
        }
    }

    @JvmStatic
    fun stopRecording(ctx: Context, cancel: Boolean) {
        val r = recorder ?: return
        val file = recordFile
        // Length in seconds; for example, 2500 ms elapsed gives 2.5.
        val sec = (SystemClock.elapsedRealtime() - startTime) / 1000.0
        // Clearing the fields first means a second call, such as the max-duration listener racing
        // a button release, returns at the null check.
        recorder = null
        recordFile = null
        recordingState.value = false
        var ok = false
        try {
            // stop throws when no audio was captured; ok then stays false and the file is
            // discarded below.
            r.stop()
            ok = true
        } catch (_: Exception) {
        }
        r.release()
        playChime(beep, durationMs = 110)
        SpeechHandler.handler.post(PttActiveTask(false))
        if (file == null) return
        // Example: a 0.4 s press gives sec 0.4, so the file is deleted and a hint toast is shown;
        // a cancelled clip is deleted without a toast.
        if (cancel || !ok || sec < 0.6) {
            file.delete()
            if (!cancel && sec < 0.6) {
                showToast("Удерживайте кнопку, пока говорите", null)
            }
            return
        }
        sendingState.value = true
        scope.launch {
            try {
                SendRecordingJob(file, sec).run()
            } catch (e: Exception) {
                showToast("Не удалось отправить радио", null)
                Log.e("Radio", "upload", e)
            } finally {
                file.delete()
                sendingState.value = false
            }
        }
    }

}
