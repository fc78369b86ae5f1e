/*
 * Saves the nickname held in inputState through SupermapApi, then reloads the JSON and passes it
 * to callback. Both API calls run on Dispatchers.IO.
 */
package app.core

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SendHelpRequest(
    private val callback: (Any?) -> Unit,
    private val inputState: MutableState<String>,
    private val resultState: MutableState<String?>
) {
    // Leaves null in resultState on success, or the error message on failure.
    suspend operator fun invoke() {
        // Any exception is caught here, including one thrown by callback. An exception with a null
        // message also leaves null.
        resultState.value = try {
            val nick = inputState.value
            withContext(Dispatchers.IO) { SupermapApi.saveNick(nick) }
            val profile = withContext(Dispatchers.IO) { SupermapApi.loadJson() }
            callback(profile)
            null
        } catch (e: Exception) {
            e.message
        }
    }
}
