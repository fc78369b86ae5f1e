/*
 * Feeds each login-state value to a StateUpdateCollector with code 0 and the stage.
 */
package app.core

import androidx.compose.runtime.MutableState

private suspend fun startTrackingJob(stage: MutableState<*>) {
    HelpNotifier.loginState.collect(StateUpdateCollector(0, stage))
}
