package app.core

import sound.SoundTask

/**
 * Action bound to a voice string. Kind 0 posts SoundTask(5, voice) to the main handler, and any
 * other kind reports a hazard with the string.
 */
class VoiceAnnouncementAction(private val voice: String, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> VoicePlayer.mainHandler.post(SoundTask(5, voice))
            else -> HazardClient.reportHazard(voice)
        }
    }
}
