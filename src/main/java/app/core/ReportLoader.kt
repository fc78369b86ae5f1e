package app.core

import androidx.compose.runtime.MutableState

class ReportLoader(
    private val state: MutableState<Report?>
) {
    suspend fun load() {
        // Exceptions from loadReport reach the caller and leave state unchanged.
        val result = AppPrefs.loadReport()
        state.value = result
    }
}
