/*
 * Holds the shared state flows for help requests, helpers, chat, fast-car alerts and login, and
 * turns incoming help requests into notifications. notifyHelpRequest filters a request, sounds it,
 * then posts a notification whose tap and action intents reopen MainActivity with an "open" extra.
 * replyToHelp later cancels that notification by working out the same id again. ensureLoggedIn
 * gates actions and emits on loginRequest for the UI to react. Outgoing actions reach the server
 * through sendJson as JSON objects whose "t" field names the action.
 */
package app.core

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.drawable.Icon
import android.location.Location
import android.os.SystemClock
import app.util.Formats
import app.core.AppUpdater.Companion.prefs as sp
import app.core.HazardClient.appContext
import app.core.HazardClient.gpsLocation
import app.core.HazardClient.sendJson
import app.core.HazardClient.showToast
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import net.prinobex.supermap.MainActivity
import net.prinobex.supermap.R
import org.json.JSONObject
import java.util.HashSet

object HelpNotifier {
    val helpRequests = MutableStateFlow<Map<Long, Help>>(emptyMap())
    val helpers = MutableStateFlow<Map<Long, Helper>>(emptyMap())
    val dismissedIds = MutableStateFlow<Set<Any>>(emptySet())
    val chatMessages = MutableStateFlow<List<ChatItem>>(emptyList())
    val unreadCount = MutableStateFlow(0)

    val fastCars = MutableStateFlow<Map<Long, FastAlert>>(emptyMap())

    val inCity = MutableStateFlow(true)

    val nearRadius = MutableStateFlow(3000)

    /**
     * Volatile, so a write on one thread is seen by readers on other threads.
     */
    @Volatile
    var chatVisible = false

    /**
     * The extra buffer lets tryEmit in ensureLoggedIn succeed without suspending.
     */
    val loginRequest = MutableSharedFlow<Unit>(extraBufferCapacity = 4)

    /**
     * replay = 1 gives a new collector the latest login state at once.
     */
    val loginState = MutableSharedFlow<Boolean>(replay = 1, extraBufferCapacity = 4)

    var loginRequired = true

    /**
     * Ids already handled by notifyHelpRequest, so no id is announced twice.
     */
    val shownHelpIds = HashSet<Long>()

    val seenIds = HashSet<Long>()

    fun notifyHelpRequest(h: Help) {
        if (h.mine) return
        // The id is recorded before the settings and age checks, so a request skipped here,
        // because alerts are off or it is too old, is not announced later either.
        if (!shownHelpIds.add(h.id)) return
        if (!sp.getBoolean("help_alerts", true)) return
        // created is compared in epoch seconds: a request made 1500 s ago gives age 1500 > 1200
        // and is dropped.
        val age = System.currentTimeMillis() / 1000 - h.created
        if (age > 1200) return
        SpeechHandler.say("#chime", "h_help")
        notifyAlert(appContext)
        val ctx = appContext
        val meters = distanceToMeters(h.lat, h.lon)
        val builder = Notification.Builder(ctx, "help").setSmallIcon(R.drawable.ic_notify)

        builder.setContentTitle(
            "\uD83D\uDD0B " +
                    h.name + " просит " + h.displayKind
        )
        // distanceToMeters returns -1 without a GPS fix, which selects the fallback text.
        val dist = if (meters >= 0) "${Formats.formatDistance(meters)} от вас · нажмите, чтобы посмотреть на карте" else "Рядом с вами"
        builder.setContentText(dist)
        val openHelp = "help:" + h.id
        // Example: id 123456 gives reqCode 456, so the tap intent uses request code 556 and the
        // action intent uses 2456, which keeps the two PendingIntents apart.
        val reqCode = (h.id % 1000).toInt()
        val openIntent = PendingIntent.getActivity(ctx, reqCode + 100,
            Intent(ctx, MainActivity::class.java).putExtra("open", openHelp).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        builder.setContentIntent(openIntent).setAutoCancel(true).setTimeoutAfter(1_800_000)
        val goHelp = "helpgo:" + h.id
        val goIntent = PendingIntent.getActivity(ctx, reqCode + 2000,
            Intent(ctx, MainActivity::class.java).putExtra("open", goHelp).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val goAction = Notification.Action.Builder(null as Icon?, "\uD83D\uDE97 Помогу", goIntent).build()
        val notification = builder.addAction(goAction)
            .build()
        // The same id 123456 gives notification id 24456, and replyToHelp works out this value
        // again to cancel it.
        val notId = (h.id % 100000).toInt() + 1000
        ctx.getSystemService(NotificationManager::class.java).notify(notId, notification)
    }

    fun isStationary(): Boolean {
        val n = gpsLocation.value
        // A fix older than 30 s, or one without speed, counts as 0 m/s, so the device is then
        // treated as stationary.
        val speed = if (n != null && SystemClock.elapsedRealtimeNanos() - n.elapsedRealtimeNanos <= 30_000_000_000L && n.hasSpeed()) n.speed else 0.0f
        return speed < 0.8333334f
    }

    fun cancelHelp(id: Long, ok: Boolean) {
        val payload = JSONObject().put("t", "help_cancel").put("id", id)
            .put("ok", ok)
        sendJson(payload)
        SpeechHandler.say("h_closed")
    }

    fun ensureLoggedIn(): Boolean {
        if (loginRequired) {
            if (!sp.getBoolean("account", false)) {
                SpeechHandler.say("m_login")
                showToast("Сначала войдите: по почте или через Google", null)
                loginRequest.tryEmit(Unit)
                return false
            }
        }
        return true
    }

    fun distanceToMeters(lat: Double, lon: Double): Int {
        // -1 signals that no location is known yet.
        val n = gpsLocation.value ?: return -1
        val results = FloatArray(1)
        Location.distanceBetween(n.getLatitude(), n.getLongitude(), lat, lon, results)
        return results[0].toInt()
    }

    fun pruneNearby() {
        val now = SystemClock.elapsedRealtime()
        val alerts = fastCars
        // Keeps entries seen within the last 20000 ms; lastSeen must come from the same
        // elapsedRealtime clock.
        val kept = alerts.value.filter { (_, helper) -> now - helper.lastSeen < 20000 }
        // The flow value is replaced only when at least one entry was dropped.
        if (kept.size != alerts.value.size) {
            fastCars.value = kept
        }
    }

    fun replyToHelp(id: Long) {
        if (!ensureLoggedIn()) return
        val payload = JSONObject().put("t", "help_reply").put("id", id)
        // The notification below is cancelled even when sending fails.
        if (!sendJson(payload)) {
            showToast("Нет связи с сервером", null)
        }
        val notId = (id % 100000).toInt() + 1000
        appContext.getSystemService(NotificationManager::class.java).cancel(notId)
    }

    fun tuneChannel(ch: String) {
        val current = sp.getString("channel", "near")
        // A missing stored value counts as "near". Tuning to the current channel does nothing, so
        // the chat history is kept.
        if (ch == (current ?: "near")) return
        sp.edit().putString("channel", ch).apply()
        chatMessages.value = emptyList()
        unreadCount.value = 0
        val payload = JSONObject().put("t", "tune").put("ch", ch)
        sendJson(payload)
    }

    // Фраза в голосовую очередь (то же, что VoicePlayer.say).
    fun announce(vararg p: String) = VoicePlayer.say(*p)
    /** Просьбы, которые ещё ждут показа. */
    val pendingIds = MutableStateFlow<List<Long>>(emptyList())
}
