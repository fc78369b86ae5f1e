/*
 * Shows each HazardClient event as an undo snackbar; collectLatest cancels the snackbar still
 * showing when a newer event arrives.
 */
package app.core

import androidx.compose.material3.SnackbarHostState
import app.core.HazardClient.events
import kotlinx.coroutines.flow.collectLatest

suspend fun collectUndoEvents(snackbarHost: SnackbarHostState) {
    events.collectLatest { event ->
        showUndoSnackbar(event, snackbarHost)
    }
}
