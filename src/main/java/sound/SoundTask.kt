package sound

import app.core.VoicePlayer

/** Queue work posted to the voice handler: kind 4 plays the given clips, 5 previews a voice. */
class SoundTask(private val kind: Int, private val arg: Any) : Runnable {
    override fun run() {
        if (kind == 4) {
            @Suppress("UNCHECKED_CAST")
            VoicePlayer.queue.addAll(arg as Array<String>)
        } else {
            // playNext drops voiceName when the chain ends, so the chosen voice comes back.
            VoicePlayer.voiceName = arg as String
            VoicePlayer.queue.add("m_start")
        }
        if (!VoicePlayer.playing) VoicePlayer.playNext()
    }
}
