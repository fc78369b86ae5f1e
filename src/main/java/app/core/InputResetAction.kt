package app.core

import androidx.compose.runtime.MutableState

/**
 * Callable wherever a (String) -> Unit callback is expected.
 */
internal class InputResetAction(
    private val queryState: MutableState<String>,
    private val resultState: MutableState<Boolean>,
    private val draftState: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(query: String) {
        // Surrounding whitespace is dropped, so a blank query is stored as empty.
        val trimmed = query.trim()
        queryState.value = trimmed
        resultState.value = false
        draftState.value = ""
    }
}
