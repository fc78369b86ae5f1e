/*
 * Calls HelpNotifier.pruneNearby every five seconds until the coroutine is cancelled.
 */
package app.core

import kotlinx.coroutines.delay

class PollLoopJob() {
    suspend fun run() {
            while (true) {
                delay(5000)
                HelpNotifier.pruneNearby()
            }
    }
}
