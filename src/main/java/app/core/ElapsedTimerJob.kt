/*
 * Writes the current elapsed-realtime clock into the sink, and when a recent report is present
 * writes it again 6050 ms later.
 */
package app.core

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun elapsedTimerJob(
    recentState: MutableState<RecentReport?>,
    elapsedSink: MutableLongState,
) {
    elapsedSink.longValue = SystemClock.elapsedRealtime()
    if (recentState.value != null) {
        delay(6050L)
        elapsedSink.longValue = SystemClock.elapsedRealtime()
    }
}
