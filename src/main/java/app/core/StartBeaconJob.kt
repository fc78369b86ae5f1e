/*
 * Collects login requests into an ActivityStateCollector built from the query state, code 6 and
 * the activity, suspending while the flow runs.
 */
package app.core

import androidx.compose.runtime.MutableState
import app.ui.ActivityStateCollector
import net.prinobex.supermap.MainActivity

private suspend fun startBeaconJob(
    queryState: MutableState<String>,
    activity: MainActivity,
) {
    HelpNotifier.loginRequest.collect(ActivityStateCollector(queryState, 6, activity))
}
