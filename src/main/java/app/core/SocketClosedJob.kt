package app.core

import android.util.Log
import okhttp3.Response
import okhttp3.WebSocket

internal suspend fun socketClosedJob(
    socket: WebSocket,
    response: Response?,
) {
    // Results from a socket that is no longer the current session are ignored.
    if (socket !== AppState.socket) {
        return
    }
    // 426 locks the app (update required) and sets a 60 s delay before the reconnect below.
    if (response != null && response.code == 426) {
        AppState.locked.value = true
        AppState.reconnectDelay = 60000L
    }
    // The stored token is cleared and the device registers again; the new token reconnects.
    if (response != null && response.code == 401) {
        Log.w("Hub", "token rejected, re-registering")
        Prefs.sp.edit().putString("token", "").apply()
        AppState.socket = null
        AppState.connectionStatus.value = ConnectionState.CONNECTING
        AppState.startTokenPolling()
    }
    else {
        AppState.restartConnection()
    }
}
