package app.core

/** Голосовое действие — доклад или отмена последнего. */
class VoiceAction(val enabled: Boolean, val payload: RecentReport?, val text: String) : () -> Unit {
	/**
	 * When enabled, payload must be non-null, or the !! throws.
	 */
	override fun invoke() {
		if (enabled) HazardClient.undoReport(payload!!.cid) else HazardClient.reportHazard(text)
	}
}
