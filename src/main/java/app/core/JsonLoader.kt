/*
 * Loads JSON off the main thread into the caller's state holder.
 */
package app.core

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class JsonLoader(
    private val state: MutableState<JSONObject?>
) {
    suspend fun load() {
        try {
            val response = withContext(Dispatchers.IO) {
                ApiClient.loadJson()
            }
            // Reached only on success, so after any exception the previous value stays.
            state.value = response
        } catch (e: Exception) {
            // ошибки загрузки игнорируются
        }
    }
}
