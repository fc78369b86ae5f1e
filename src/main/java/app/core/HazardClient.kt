package app.core

import android.content.Context
import android.content.Intent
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
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import androidx.compose.runtime.mutableStateOf
import net.prinobex.supermap.MainActivity
import net.prinobex.supermap.NavService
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
    val reports = MutableStateFlow<Map<Long, Hazard>>(emptyMap())
    val localReports = MutableStateFlow<Map<Long, Hazard>>(emptyMap())
    val gpsLocation = MutableStateFlow<Location?>(null)
    val connectionStatus = MutableStateFlow(ConnectionState.OFF)
    val onlineCount = MutableStateFlow(0)
    val trust = MutableStateFlow(0)
    val navServiceRunning = MutableStateFlow(false)
    val noticeVisible = MutableStateFlow(false)
    val lastAhead = MutableStateFlow<AheadHazard?>(null)
    val fakeLocationMode = MutableStateFlow(false)  // координатам не верим
    val inForeground = MutableStateFlow(false)
    val passedReport = MutableStateFlow<Hazard?>(null)
    val lastReport = MutableStateFlow<RecentReport?>(null)  // последняя отметка — окно отмены
    val reloadCounter = MutableStateFlow(0)
    /**
     * tryEmit never suspends; once the 16 extra slots are full the message is dropped.
     */
    val events = MutableSharedFlow<UiMsg>(extraBufferCapacity = 16)  // события: тосты
    @JvmField
    val locked = MutableStateFlow(false)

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
            // A 35 ms pulse at the default amplitude.
            vibrator.vibrate(VibrationEffect.createOneShot(35L, VibrationEffect.DEFAULT_AMPLITUDE))
        } catch (e: Exception) {
            // без вибрации — не страшно
        }
    }

    /** Отметить опасность в точке GPS. cid — для обратной связи «отметка принята». */
    fun reportHazard(type: String) {
        // Vibrates before any check, so a tap is felt even when it is rejected.
        vibrateTick(app)   // мгновенно: тактильное подтверждение нажатия
        if (!HelpNotifier.ensureLoggedIn()) return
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
        lastReport.value = RecentReport(cid, type, SystemClock.elapsedRealtime())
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
    @JvmStatic
    fun undoReport(cid: String) {
        val r = lastReport.value ?: return
        // Only the latest report can be undone, and only once.
        if (r.cid != cid || r.undone) return
        // A new (undone) value, so the undo button goes at once; a report_ok that arrives later
        // still finds it by cid and undoes it.
        lastReport.value = r.copy(undone = true)
        r.undone = true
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

    @JvmStatic
    fun voteHazard(h: Hazard, yes: Boolean) {
        vibrateTick(app)
        if (!HelpNotifier.ensureLoggedIn()) return
        // The id is recorded as voted before sending, so it stays recorded even if the send fails.
        if (passedReport.value?.id == h.id) passedReport.value = null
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
            reconnectJob = scope.launch { retryBackoffJob() }
        }
    }

    fun connect() {
        if (!enabled) return
        // One socket at a time: every path that drops the socket sets it to null first.
        if (socket != null) return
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

    // Имена, под которыми остальной код читает это же состояние.
    var appContext: Context
        get() = app
        set(v) { app = v }
    fun appContext(): Context = app
    val location get() = gpsLocation
    val mockLocation get() = fakeLocationMode
    val connection get() = connectionStatus
    val messages get() = events
    val running get() = enabled
    val helpRequests get() = HelpNotifier.helpRequests
    val drivers get() = HelpNotifier.helpers
    val fastCars get() = HelpNotifier.fastCars
    val unread get() = HelpNotifier.unreadCount
    val loginRequests get() = HelpNotifier.loginRequest
    fun reconnect() = connect()
    fun resetConnection() = reconnectNow()
    fun send(obj: JSONObject) = sendJson(obj)
    fun notify(text: String, cid: String?) = showToast(text, cid)
    fun report(type: String) = reportHazard(type)
    fun undo(r: RecentReport) = undoReport(r.cid)
    fun vote(h: Hazard, answer: String) = voteHazard(h, answer == "yes")
    fun requestLogin() = startTokenPolling()
    suspend fun refreshTokenOnce() = TokenRefresher().run()

    /** Нет свежих координат GPS (выставляет служба навигации). */
    val gpsLost = MutableStateFlow(false)
    /** Баннер регистрации: null — первая регистрация идёт, иначе ошибка, после которой повторяем. */
    val noticeError = MutableStateFlow<String?>(null)
    val noticeText = noticeError.map { if (it == null) "Первый запуск: проверка устройства (защита от ботов)…" else "Регистрация: $it, повторяю…" }
        .stateIn(scope, SharingStarted.Eagerly, "Первый запуск: проверка устройства (защита от ботов)…")

    /** Экран запущен: связь, служба, настройки сервера; вход — если сервер требует аккаунт. */
    suspend fun start(activity: MainActivity) {
        val screen = mutableStateOf("main")
        loginRedirectJob(screen, activity)
        if (screen.value == "login") HelpNotifier.loginRequest.tryEmit(Unit)
    }

    /** Выход из приложения: служба получает "stop" и сама всё закрывает. */
    fun shutdown(ctx: Context) {
        ctx.startService(Intent(ctx, NavService::class.java).setAction("stop"))
    }

    /** Убрать свою отметку. Сервер ответит undo_ok/undo_err и разошлёт "del". */
    fun remove(h: Hazard) {
        if (!HelpNotifier.ensureLoggedIn()) return
        if (sendJson(JSONObject().put("t", "undo").put("hazard", h.id))) {
            HelpNotifier.announce("m_undo")
        } else {
            showToast("Нет связи с сервером")
        }
    }

    /** Профиль с сервера; null — пока не загрузился или нет связи. */
    suspend fun profile(): JSONObject? = try {
        withContext(Dispatchers.IO) { SupermapApi.loadJson() }
    } catch (e: Exception) {
        null
    }

    /** Сохранить ник и вернуть свежий профиль; ошибка — исключением с текстом сервера. */
    suspend fun saveNick(nick: String): JSONObject {
        var profile: JSONObject? = null
        val error = mutableStateOf<String?>(null)
        SendHelpRequest({ profile = it as JSONObject }, mutableStateOf(nick), error)()
        return profile ?: throw ApiException(0, error.value ?: "нет связи")
    }

    /** Выйти из аккаунта на этом телефоне: токен сбрасывается, устройство регистрируется заново. */
    fun signOut() {
        HazardSocketListener.prefs.edit().putBoolean("account", false).remove("account_email")
            .remove("account_name").putString("token", "").apply()
        reconnectNow()
        if (enabled) connectionStatus.value = ConnectionState.CONNECTING
        startTokenPolling()
    }

    /** Ссылки из уведомлений (extra "open"): "main", "chat", "help:<id>", "helpgo:<id>". */
    object links {
        // Буфер: ссылка из onCreate приходит раньше, чем экран начнёт собирать поток.
        private val channel = Channel<String>(Channel.BUFFERED)
        val requests = channel.receiveAsFlow()

        fun open(link: String) {
            val id = link.substringAfter(':', "").toLongOrNull()
            when {
                // "main" goes first, so a login that replyToHelp asks for is not covered by it.
                link.startsWith("helpgo:") -> { channel.trySend("main"); if (id != null) HelpNotifier.replyToHelp(id) }
                link.startsWith("help:") -> { if (id != null) BatteryEventHandler().handle(id); channel.trySend("main") }
                else -> channel.trySend(link)
            }
        }
    }
}
