package app.core

import androidx.compose.runtime.MutableState

/**
 * Callable wherever a (String) -> Unit callback is expected.
 */
internal class InputResetAction(
    private val emailState: MutableState<String>,
    private val sentState: MutableState<Boolean>,
    private val codeState: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(email: String) {
        // Surrounding whitespace is dropped, so a blank address is stored as empty.
        emailState.value = email.trim()
        sentState.value = false
        codeState.value = ""
    }
}
