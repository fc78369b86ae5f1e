package app.core

import android.util.Log
import okhttp3.Response
import okhttp3.WebSocket

private suspend fun registrationResultJob(
    expectedHub: WebSocket,
    response: Response?,
) {
    // Results from a socket that is no longer the current session are ignored.
    if (expectedHub !== AppState.sessionState) {
        return
    }
    // 426 sets busy and a 60 s delay, then still reaches stop below.
    if (response != null && response.code == 426) {
        AppState.busyFlag.value = true
        AppState.reconnectDelay = 60000L
    }
    // The stored token is cleared so connect registers again.
    if (response != null && response.code == 401) {
        Log.w("Hub", "token rejected, re-registering")
        Prefs.sp.edit().putString("token", "").apply()
        AppState.sessionState = null
        AppState.connectionStatus.value = ConnectionState.CONNECTING
        AppState.connect()
    }
    else {
        AppState.stop()
    }
}
