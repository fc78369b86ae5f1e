/*
 * Does nothing unless the given socket is still the current one. Otherwise it marks the connection
 * online, resets the reconnect delay to 2 s and the last-send time, and pushes any GPS fix. It
 * then sends a tune message for the stored channel, defaulting to near, and goes through the
 * queued reports.
 */
package app.core

import android.os.SystemClock
import okhttp3.WebSocket
import org.json.JSONObject

internal suspend fun tuneAndPruneJob(socket: WebSocket) {
    if (socket !== AppState.socket) {
        return
    }
    AppState.connectionStatus.value = ConnectionState.ONLINE
    AppState.reconnectDelay = 2000L
    AppState.lastSendMillis = 0L
    val gps = AppState.gpsLocation.value
    if (gps != null) {
        AppState.sendPosition(gps, true)
    }
    val channel = Prefs.sp.getString("channel", "near")
    AppState.sendJson(JSONObject().put("t", "tune").put("ch", channel ?: "near"))
    val now = SystemClock.elapsedRealtime()
    // drop reports queued for too long, resend the rest
    val iterator = AppState.queuedReports.iterator()
    while (iterator.hasNext()) {
        val report = iterator.next()
        // Reports older than 115 s are removed with a sound and a toast: queued at 10000 and
        // checked at 130000 gives 120000, so the report is dropped. Other reports leave the queue
        // only when sendReport returns true.
        if (now - report.at > 115000L) {
            iterator.remove()
            SpeechHandler.play("m_refused")
            AppState.showToast(
                "${HazardTypes.getHazardType(report.type).title}: отметка устарела без связи и не отправлена",
                null,
            )
        } else if (AppState.sendReport(report)) {
            iterator.remove()
        }
    }
}
