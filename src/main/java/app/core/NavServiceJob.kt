package app.core

import net.prinobex.supermap.NavService

/** Следит за состоянием соединения из NetworkCheck для NavService. */
class NavServiceJob(val service: NavService) {
	suspend fun run() {
		// Suspends for the flow's whole life and returns only on completion or cancellation.
		NetworkCheck.connectionFlow.collect(NavServiceCallback(service, 5))
	}
}
