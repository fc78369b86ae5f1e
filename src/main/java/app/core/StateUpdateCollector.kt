package app.core

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Collector of the login state (startTrackingJob): each value is stored in the stage state. */
class StateUpdateCollector(val kind: Int, val stage: MutableState<*>) : FlowCollector<Boolean> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Boolean) {
        (stage as MutableState<Any?>).value = value
    }
}
