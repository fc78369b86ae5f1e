/*
 * Writes SystemClock.elapsedRealtime into elapsedClock once per second while enabled holds. The
 * flag is checked before each write, so clearing it stops ticking within a second.
 */
package app.core

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class ElapsedTimeTicker(val enabled: MutableState<Boolean>, val elapsedClock: MutableLongState) {
    suspend operator fun invoke(scope: CoroutineScope) {
                    while (enabled.value) {
                        elapsedClock.longValue = SystemClock.elapsedRealtime()
                        delay(1_000L)
                    }
                }

}
