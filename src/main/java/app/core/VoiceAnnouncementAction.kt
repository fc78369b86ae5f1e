package app.core

class VoiceAnnouncementAction(private val voice: String, private val kind: Int) : () -> Unit {
    override fun invoke() {
        // Kind 0 posts playback to the main handler; other kinds report a hazard.
        when (kind) {
            0 -> VoicePlayer.mainHandler.post(D.VoiceRunnable(5, voice))
            else -> HazardClient.reportHazard(voice)
        }
    }
}
