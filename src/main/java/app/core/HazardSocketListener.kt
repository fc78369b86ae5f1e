package app.core

import android.content.SharedPreferences
import kotlinx.coroutines.launch
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Слушатель WebSocket сервера. OkHttp зовёт его из своего потока, поэтому каждое событие
 * уходит в HazardClient.scope (главный поток); события старого сокета там же отбрасываются.
 */
class HazardSocketListener : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        HazardClient.scope.launch { tuneAndPruneJob(webSocket) }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        HazardClient.scope.launch { ServerEventHandler(webSocket, text).handle() }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        HazardClient.scope.launch { socketClosedJob(webSocket, null) }
    }

    // The failed handshake's response carries 401 (unknown token) and 426 (update required).
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        HazardClient.scope.launch { socketClosedJob(webSocket, response) }
    }

    companion object {
        val prefs: SharedPreferences get() = AppUpdater.prefs
    }
}
