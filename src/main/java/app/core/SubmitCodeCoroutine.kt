package app.core

import androidx.compose.runtime.MutableState

/**
 * Logs in with the entered email and code. It calls onSuccess only if login returns without
 * throwing, and keeps the loading and error states up to date around the attempt.
 */
suspend fun submitCode(
    onSuccess: () -> Unit,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    emailState: MutableState<String>,
    codeState: MutableState<String>
) {
    setBooleanState(loadingState, true)
    errorState.value = null
    try {
        val email = emailState.value
        val code = codeState.value
        // The email is passed untrimmed, and no IO context is switched here.
        AuthRepository.login(email, code)
        onSuccess.invoke()
    } catch (e: Exception) {
        // A fixed fallback text is used when the exception has no message.
        errorState.value = e.message ?: "нет связи"
    }
    setBooleanState(loadingState, false)
}
