/*
 * Shows one UiMsg as a short snackbar and calls undoReport with its undoCid when the user taps the
 * action. The action label is set only when undoCid exists, so messages without one cannot trigger
 * an undo.
 */
package app.core

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import app.core.HazardClient.undoReport

suspend fun showUndoSnackbar(item: UiMsg, snackbarHost: SnackbarHostState) {
    val text = item.text
    val resultOfLong = if (item.undoCid != null) "Отменить" else null
    val result = snackbarHost.showSnackbar(text, resultOfLong, false, SnackbarDuration.Short)
    if (result == SnackbarResult.ActionPerformed) {
        val cid = item.undoCid ?: return
        undoReport(cid)
    }
}
