/*
 * Asks the server to email a login code. It drives the busy, error, sent and resend-timer states
 * around the request.
 */
package app.core

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun requestCode(
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    emailInput: MutableState<String>,
    sentState: MutableState<Boolean>,
    resendTimer: MutableLongState
) {
    // Busy is set and the old error is cleared before sending. Busy is reset afterwards whether or
    // not sending failed.
    setBooleanState(busyState, true)
    errorState.value = null
    try {
        val email = emailInput.value
        // The address is trimmed before it is sent.
        withContext(Dispatchers.IO) { sendCode(email.trim()) }
        // Reached only if sendCode returned without throwing, so a failed send never marks the
        // code as sent or starts the timer.
        sentState.value = true
        // Resending is allowed again after one minute
        resendTimer.longValue = SystemClock.elapsedRealtime() + 60_000L
    } catch (e: Exception) {
        // A fixed fallback text is used when the exception has no message.
        errorState.value = e.message ?: "нет связи"
    }
    setBooleanState(busyState, false)
}
