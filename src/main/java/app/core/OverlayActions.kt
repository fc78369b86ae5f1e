package app.core

/** Overlay button: report this type. */
typealias AddPointAction = VoiceAnnouncementAction
/** true mutes the voice queue while the mic records, false resumes it. */
typealias PttActiveTask = StopSpeechRunnable

/** Overlay confirm mode: kind 0 votes "still there", any other kind "gone". */
class ConfirmAction(private val h: Hazard, private val kind: Int) : () -> Unit {
    override fun invoke() = HazardClient.voteHazard(h, kind == 0)
}

/** The confirm question's label: a tap does nothing, it only drags the overlay. */
class LabelAction(private val kind: Int) : () -> Unit {
    override fun invoke() {}
}
