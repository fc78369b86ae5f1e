/*
 * Runs Google sign-in with loading set for its duration and any earlier error cleared first.
 * Afterwards onLoggedIn fires only when the stored account preference is true, whether or not an
 * error came back.
 */
package app.core

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class LoginCoroutine(val context: Context, val onLoggedIn: () -> Unit, val loading: MutableState<Boolean>, val error: MutableState<String?>) {
    suspend operator fun invoke(scope: CoroutineScope) {
                loading.value = true
                error.value = null
                // context must be an Activity. The returned error, or null, is stored in error.
                val err = AuthRepository.signInWithGoogle(context as Activity)
                error.value = err
                loading.value = false
                if (AppPrefs.sp.getBoolean("account", false)) {
                    onLoggedIn()
                }
            }

}
