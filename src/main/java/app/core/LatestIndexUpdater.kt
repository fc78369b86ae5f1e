package app.core

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

class LatestIndexUpdater(
    private val listState: LazyListState,
    private val weeks: State<List<*>>
) {
    suspend fun update() {
        val formatDateForDialog = AppUtil.timeFormat
        // Skipped when empty, where size - 1 would give -1.
        if (weeks.value.isNotEmpty()) {
            val latestIndex = weeks.value.size - 1
            listState.animateScrollToItem(latestIndex)
        }
    }
}
