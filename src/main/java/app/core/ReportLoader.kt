package app.core

import androidx.compose.runtime.MutableState

class ReportLoader(
    private val state: MutableState<Info?>
) {
    suspend fun load() {
        // Exceptions from check reach the caller and leave state unchanged.
        val result = AppPrefs.check()
        state.value = result
    }
}
