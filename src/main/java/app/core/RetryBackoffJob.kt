/*
 * Waits the current reconnect delay, doubles it up to 30 s, then reconnects.
 */
package app.core

import kotlinx.coroutines.delay
import kotlin.math.min

internal suspend fun retryBackoffJob() {
    delay(AppState.reconnectDelay)
    AppState.reconnectDelay = min(30000L, AppState.reconnectDelay * 2)
    AppState.reconnect()
}
