/*
 * Animates a lazy list down to its last message.
 */
package app.core

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

class LatestIndexUpdater(
    private val listState: LazyListState,
    private val messages: State<List<*>>
) {
    suspend fun update() {
        // Skipped when the list is empty, where the last index would be -1.
        if (messages.value.isNotEmpty()) {
            val latestIndex = messages.value.size - 1
            listState.animateScrollToItem(latestIndex)
        }
    }
}
