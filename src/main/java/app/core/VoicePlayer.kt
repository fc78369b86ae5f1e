package app.core

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.util.Log

// Очередь голосовых подсказок.
object VoicePlayer {
@JvmField
var tts: TextToSpeech? = null
@JvmField
var ttsReady = false
@JvmField
val mainHandler = Handler(Looper.getMainLooper())
/**
 * say() changes the queue only through mainHandler, so on the main thread.
 */
val queue = ArrayDeque<String>()
@JvmField
var playing = false
/** true — пауза: очередь не проигрывается. */
@JvmField
var paused = false
@JvmField
val attributes: AudioAttributes = AudioAttributes.Builder()
	.setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
	.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
// Фокус запрашиваем на время цепочки и отпускаем после — не душим музыку насовсем.
var focusRequest: AudioFocusRequest? = null
var voiceName: String? = null
@JvmField
var player: MediaPlayer? = null
/** Метка отложенных шагов очереди в mainHandler. */
@JvmField
val callbackToken = Any()

fun getVoiceResId(ctx: Context, name: String): Int {
	val voice = voiceName ?: Prefs.sp.getString("voice", "irina") ?: "irina"
	var id = ctx.resources.getIdentifier("v_${voice}_$name", "raw", ctx.packageName)
	// Falls back to the "irina" voice and returns 0 if neither resource exists.
	if (id == 0) id = ctx.resources.getIdentifier("v_irina_$name", "raw", ctx.packageName)   // фолбэк
	return id
}

@JvmStatic
fun playNext() {
	val ctx = HazardClient.appContext()
	// The queue is kept; clearing playing lets a later say() restart the chain.
	if (paused) { playing = false; return }   // пауза: очередь ждёт
	val path = if (queue.isEmpty()) null else queue.removeFirst()
	// An empty queue ends the chain and gives audio focus back.
	if (path == null) {
		playing = false; voiceName = null
		focusRequest?.let {
			(ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager).abandonAudioFocusRequest(it)
			focusRequest = null
		}
		return
	}
	playing = true
	// Focus is requested once per chain, not per phrase.
	if (focusRequest == null) {
		val manager = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
		val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
			.setAudioAttributes(attributes).build()
		manager.requestAudioFocus(request)
		focusRequest = request
	}
	if (path == "#chime" || path == "#beep") {   // системные звуки вместо голоса
		if (path == "#chime") playChime(chime, 420) else playChime(beep, 110)
		// The next item runs 480 ms after a chime and 180 ms after a beep. callbackToken lets
		// pending steps be removed together.
		mainHandler.postAtTime({ playNext() }, callbackToken, SystemClock.uptimeMillis() + (if (path == "#chime") 480L else 180L))
		return
	}
	if (path.startsWith("#tts:")) {
		// синтез речи на устройстве
		if (tts == null) tts = TextToSpeech(ctx.applicationContext, TtsInitListener())
		val engine = tts
		if (engine == null || !ttsReady) {
			// движок ещё не готов: дадим небольшую паузу цепочки, а потом повторим
			if (!path.endsWith("\u0000")) {
				queue.addFirst(path + "\u0000")
				mainHandler.postAtTime({ playNext() }, callbackToken, SystemClock.uptimeMillis() + 1_500)
			} else playNext()
			return
		}
		// QUEUE_FLUSH drops any speech still in the engine. This branch schedules no playNext, and
		// playing stays true.
		engine.speak(path.substringAfter("#tts:").trim('\u0000'), TextToSpeech.QUEUE_FLUSH, null, "chat")
		return
	}
	var mp: MediaPlayer? = null
	try {
		// The previous player is released first, so only one MediaPlayer holds resources.
		try { player?.release() } catch (_: Exception) {}
		player = null
		mp = MediaPlayer().apply { setAudioAttributes(attributes) }
		if (path.startsWith("#file:")) {
			mp.setDataSource(path.substringAfter("#file:"))
		} else {
			val id = getVoiceResId(ctx, path)
			// A phrase with no resource is skipped at once.
			if (id == 0) { mp.release(); playNext(); return }
			val fd = ctx.resources.openRawResourceFd(id)
			try { mp.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length) } finally { fd.close() }
		}
		mp.setOnCompletionListener(PlayerCompletionListener(mp))
		mp.setOnErrorListener(PlayerErrorListener(mp))
		mp.prepare()
		mp.start()
		player = mp
	} catch (e: Exception) { Log.w("Voice", "play $path", e); mp?.release(); mainHandler.post { playNext() } }
}

/** Поставить фразу(ы) в общую очередь — не идёт, если голос выключен. */
fun say(vararg paths: String) {
	// Checked only when enqueuing, so already queued phrases still play.
	if (!Prefs.sp.getBoolean("voice_on", true)) return
	mainHandler.post {
		queue.addAll(paths)
		// If a chain is already running, new phrases play after the current ones.
		if (!playing) playNext()
	}
}

/** The name the PTT recorder posts its mute/unmute tasks through. */
val handler: Handler get() = mainHandler

fun play(vararg paths: String) = say(*paths)

/** Hazard-ahead chime and PTT beep: 16-bit mono PCM at 22050 Hz from ToneOrNavAction. */
val chime: ShortArray by lazy { ToneOrNavAction(0).invoke() as ShortArray }
val beep: ShortArray by lazy { ToneOrNavAction(1).invoke() as ShortArray }

/** Plays [pcm] once; [durationMs] is the tone's length, after which the track is released. */
fun playChime(pcm: ShortArray, durationMs: Int) {
	try {
		val track = AudioTrack.Builder().setAudioAttributes(attributes)
			.setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
				.setSampleRate(22050).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
			.setBufferSizeInBytes(pcm.size * 2).setTransferMode(AudioTrack.MODE_STATIC).build()
		track.write(pcm, 0, pcm.size)
		track.play()
		mainHandler.postDelayed({ track.release() }, durationMs + 200L)
	} catch (e: Exception) { Log.w("Voice", "tone", e) }
}
}

/** The same queue under the names other files use. */
typealias SpeechHandler = VoicePlayer
