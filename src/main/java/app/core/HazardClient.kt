package app.core

import android.content.Context
import android.location.Location
import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.WebSocket
import org.json.JSONObject

/** Клиент сервера опасностей: WebSocket и общее состояние. */
object HazardClient {
    /**
     * Must be assigned before reportHazard or voteHazard runs, since both pass it to vibrateTick.
     */
    lateinit var app: Context
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val sessionState = MutableStateFlow<List<Any>>(emptyList())
    val linkState = MutableStateFlow<List<Any>>(emptyList())
    val gpsLocation = MutableStateFlow<Location?>(null)
    val connectionStatus = MutableStateFlow(ConnectionState.OFF)
    val pendingCount = MutableStateFlow(0)
    val queueCount = MutableStateFlow(0)
    val busyFlag = MutableStateFlow(false)
    val readyFlag = MutableStateFlow(false)
    val lastAhead = MutableStateFlow<AheadHazard?>(null)
    val fakeLocationMode = MutableStateFlow(false)  // координатам не верим
    val debugFlag = MutableStateFlow(false)
    val lastVote = MutableStateFlow<Hazard?>(null)
    val pendingReport = MutableStateFlow<RecentReport?>(null)  // последняя отметка — окно отмены
    val counterState = MutableStateFlow(0)
    /**
     * tryEmit never suspends; once the 16 extra slots are full the message is dropped.
     */
    val events = MutableSharedFlow<UiMsg>(extraBufferCapacity = 16)  // события: тосты
    val notifyFlag = MutableStateFlow(false)

    var socket: WebSocket? = null
    var enabled = false
    var reconnectJob: Job? = null
    var tokenJob: Job? = null
    var reconnectDelay = 2000L
    val queuedReports = ArrayList<PendingReport>()
    // Последняя отправленная позиция и время её отправки.
    var lastLocation: Location? = null
    var lastSendMillis = 0L

    fun startTokenPolling() {
        if (!HazardSocketListener.prefs.getString("token", "").isNullOrEmpty()) return
        // Only one polling loop runs at a time, and it ends as soon as a non-empty token is
        // stored.
        if (tokenJob?.isActive == true) return
        tokenJob = scope.launch {
            while (HazardSocketListener.prefs.getString("token", "").isNullOrEmpty()) {
                delay(2000)
                refreshTokenOnce()
            }
        }
    }

    fun showToast(text: String, cid: String? = null) {
        events.tryEmit(UiMsg(text, cid))
    }

    fun stop() {
        enabled = false
        reconnectJob?.cancel()
        // 1000 is the normal-closure WebSocket code.
        socket?.close(1000, "bye")
        socket = null
        connectionStatus.value = ConnectionState.OFF
    }

    /** JSON в WebSocket. false — если сокета нет, связь не онлайн или сокет закрыт. */
    fun sendJson(obj: JSONObject): Boolean {
        val s = socket ?: return false
        // A socket that exists but is not ONLINE still yields false, so callers queue or show a
        // toast instead.
        if (connectionStatus.value != ConnectionState.ONLINE) return false
        return s.send(obj.toString())
    }

    /** Позиция — на сервер: не чаще раза в 3 с, а без сдвига ≥40 м — не чаще раза в 10 с; force — сразу. */
    fun sendPosition(location: Location, force: Boolean) {
        if (fakeLocationMode.value) return  // фальшивым координатам не верим
        val now = SystemClock.elapsedRealtime()
        // With no earlier position, moved is Float.MAX_VALUE, so only the 3 s rule applies to the
        // first send.
        val moved = lastLocation?.distanceTo(location) ?: Float.MAX_VALUE
        if (!force && now - lastSendMillis < 3000) return
        // Small moves are still resent every 10 s, e.g. a 25 m move is skipped at 5 s and sent at
        // 11 s.
        if (!force && moved < 40f && now - lastSendMillis < 10_000) return
        val sent = sendJson(
            JSONObject()
                .put("t", "pos")
                .put("lat", location.latitude)
                .put("lon", location.longitude)
                .apply {
                    if (location.hasSpeed()) put("spd", location.speed.toDouble())
                    if (location.hasBearing()) put("brg", location.bearing.toDouble())
                }
        )
        // Position and time advance only on a successful send, so a failed send is retried on the
        // next fix.
        if (sent) {
            lastLocation = location
            lastSendMillis = now
        }
    }

    /** Короткая вибрация — тактильное подтверждение нажатия. */
    private fun vibrateTick(context: Context) {
        try {
            // API 31 and later expose the vibrator through VibratorManager; any failure here is
            // swallowed.
            val vibrator = if (Build.VERSION.SDK_INT >= 31) {
                (context.getSystemService("vibrator_manager") as VibratorManager).defaultVibrator
            } else {
                context.getSystemService("vibrator") as Vibrator
            }
            // 35 ms pulse; -1 is the default amplitude.
            vibrator.vibrate(VibrationEffect.createOneShot(35L, -1))
        } catch (e: Exception) {
            // без вибрации — не страшно
        }
    }

    /** Отметить опасность в точке GPS. cid — для обратной связи «отметка принята». */
    fun reportHazard(type: String) {
        // Vibrates before any check, so a tap is felt even when it is rejected.
        vibrateTick(app)   // мгновенно: тактильное подтверждение нажатия
        if (!NetworkCheck.ensureReady()) return
        if (fakeLocationMode.value) {
            HelpNotifier.announce("m_refused")
            showToast("Отключите фиктивные координаты (режим разработчика)")
            return
        }
        val point = gpsLocation.value
        // A fix older than 30 s counts as no GPS; both values come from the same boot-based clock.
        if (point == null || SystemClock.elapsedRealtimeNanos() - point.elapsedRealtimeNanos > 30_000_000_000L) {
            HelpNotifier.announce("m_wait")
            showToast("Нет GPS — подождите, пока телефон найдёт спутники")
            return
        }
        val cid = UUID.randomUUID().toString()
        // The undo window opens before sending, so a queued report can be undone too.
        pendingReport.value = RecentReport(cid, type, SystemClock.elapsedRealtime())
        HelpNotifier.announce("r_$type")
        val report = PendingReport(cid, type, point.latitude, point.longitude, SystemClock.elapsedRealtime())
        if (!sendReport(report)) {
            queuedReports.add(report)
            HelpNotifier.announce("m_queued")
            showToast("Нет связи — отметка уйдёт, когда появится сеть", cid)
        } else {
            showToast("${hazardType(type).icon} ${hazardType(type).title}: отмечено", cid)
        }
    }

    fun sendReport(r: PendingReport): Boolean {
        // Age is taken at send time, so a report sent from the queue later carries its real delay,
        // e.g. 90000 ms gives 90.0.
        val ago = (SystemClock.elapsedRealtime() - r.at) / 1000.0
        return sendJson(
            JSONObject()
                .put("t", "report")
                .put("type", r.type)
                .put("lat", r.lat)
                .put("lon", r.lon)
                .put("cid", r.cid)
                .put("ago", ago)
        )
    }

    /** Отменить отметку: если она ещё в очереди — просто убрать её оттуда, сервер не тревожим. */
    fun undoReport(cid: String) {
        val r = pendingReport.value ?: return
        // Only the latest report can be undone, and only once.
        if (r.cid != cid || r.undone) return
        r.undone = true
        pendingReport.value = null
        // A report still queued is just dropped; one already sent needs a server undo, which
        // requires a nonzero hazardId.
        if (queuedReports.removeAll { it.cid == cid }) {
            HelpNotifier.announce("m_undo")
        } else {
            val hazardId = r.hazardId
            if (hazardId != 0L) {
                sendJson(JSONObject().put("t", "undo").put("hazard", hazardId))
            }
            HelpNotifier.announce("m_undo")
        }
    }

    fun voteHazard(h: Hazard, yes: Boolean) {
        vibrateTick(app)
        if (!NetworkCheck.ensureReady()) return
        // The id is recorded as voted before sending, so it stays recorded even if the send fails.
        if (lastVote.value?.id == h.id) lastVote.value = null
        VoteRegistry.votedIds.add(h.id)
        if (sendJson(JSONObject().put("t", "vote").put("hazard", h.id).put("yes", yes))) {
            HelpNotifier.announce("m_thanks")
        } else {
            showToast("Нет связи с сервером")
        }
    }

    fun reconnectNow() {
        reconnectJob?.cancel()
        socket?.close(1000, "relogin")
        socket = null
        // A manual reconnect resets the delay to its starting 2 s.
        reconnectDelay = 2000L
        if (enabled) connect()
    }

    fun restartConnection() {
        // The reference is dropped without closing the socket.
        socket = null
        connectionStatus.value = if (enabled) ConnectionState.CONNECTING else ConnectionState.OFF
        if (enabled) {
            // Cancelling first leaves at most one delayed reconnect pending.
            reconnectJob?.cancel()
            reconnectJob = scope.launch { delay(2000); connect() }
        }
    }

    fun connect() {
        if (!enabled) return
        val token = HazardSocketListener.prefs.getString("token", "") ?: ""
        // Without a token no connection is attempted, and the status is left unchanged.
        if (token.isEmpty()) return
        connectionStatus.value = ConnectionState.CONNECTING
        val request = Request.Builder()
            .url(ApiClient.baseUrl().replace("https://", "wss://") + "/v1/ws")
            .header("Authorization", "Bearer " + (HazardSocketListener.prefs.getString("token", "") ?: ""))
            .build()
        val ws = ApiClient.client.newWebSocket(request, HazardSocketListener())
        socket = ws
    }
}
