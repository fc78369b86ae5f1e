package app.core

import net.prinobex.supermap.NavService

/** Следит за состоянием соединения для NavService. */
class NavServiceJob(val service: NavService) {
	suspend fun run() {
		// Suspends for the flow's whole life and returns only on completion or cancellation.
		HazardClient.connectionStatus.collect(NavServiceCallback(service, 5))
	}
}
