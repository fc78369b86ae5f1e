package app.core

import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import net.prinobex.supermap.MainActivity
import net.prinobex.supermap.NavService

internal suspend fun loginRedirectJob(
    screenState: MutableState<String>,
    activity: MainActivity,
) {
    // The foreground service is started only when it is not already running.
    AppState.connect()
    if (!AppState.navServiceRunning.value) {
        ContextCompat.startForegroundService(activity, Intent(activity, NavService::class.java))
    }
    AuthRepository.fetchConfig()
    // Login is shown only with no account, login not skipped and an account required by the server, and
    // only from the main screen.
    if (!Prefs.sp.getBoolean("account", false)) {
        if (!Prefs.sp.getBoolean("login_skipped", false) && HelpNotifier.loginRequired) {
            if (screenState.value == "main") {
                screenState.value = "login"
            }
        }
    }
}
