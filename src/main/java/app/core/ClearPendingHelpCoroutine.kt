package app.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class ClearPendingHelpCoroutine(
	private val h: Hazard,
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		// Waits 25 seconds; a newer hazard set in that time keeps its slot.
		delay(25_000)
		// clear the pending hazard only if it is still this one
		val pending = AppState.passedReport
		val value = pending.value
		if (value != null) {
			if (value.id == h.id) {
				pending.value = null
			}
		}
	}
}
