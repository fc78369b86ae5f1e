// Stand-in for the app's server (the real one cannot be had): REST and the /v1/ws WebSocket on
// 127.0.0.1, served by OkHttp's MockWebServer with a Dispatcher that does the real work in World.
package stub.server

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import java.net.InetAddress
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger

/**
 * The app's server stand-in: in memory, one process, loopback only. Tests start it with port 0,
 * point the app's `server` pref at [url] and read mailed codes with [lastCode].
 */
class StubServer(val config: StubConfig = StubConfig()) {
    /** Where the stub writes its log (e-mail codes included). */
    var log: (String) -> Unit = { println("[stub-server] $it") }
    private val world = World(config) { log(it) }
    private var server: MockWebServer? = null
    private var sweeper: ScheduledExecutorService? = null
    /** Held so that MockWebServer's per-request log stays at WARNING (loggers are weakly kept). */
    private val quiet = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }

    /** The clock (epoch ms) for every rule; tests may move it on, then call [sweep]. */
    var clock: () -> Long
        get() = world.clock
        set(value) { world.clock = value }

    /** Starts on 127.0.0.1; [port] 0 takes a free one. Returns the port. */
    fun start(port: Int = 0): Int {
        val s = MockWebServer()
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = try {
                s.takeRequest(0, TimeUnit.SECONDS) // drop MockWebServer's own record of requests
                synchronized(world) { route(request) }
            } catch (e: ApiError) {
                json(e.code, JSONObject().put("error", e.message))
            } catch (e: Exception) {
                log("error on ${request.path}: $e")
                json(500, JSONObject().put("error", "Ошибка сервера"))
            }
        }
        s.start(InetAddress.getByName("127.0.0.1"), port)
        server = s
        sweeper = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-server-sweep").apply { isDaemon = true } }
            .also { it.scheduleWithFixedDelay({ sweep() }, 30, 30, TimeUnit.SECONDS) }
        log("listening on ${url()}")
        return s.port
    }

    /** Base URL without a trailing slash, e.g. http://127.0.0.1:8080. */
    fun url(): String = "http://127.0.0.1:${server!!.port}"

    fun stop() {
        sweeper?.shutdownNow()
        server?.shutdown()
        server = null
    }

    /** The last e-mail code "sent" to [email], or null. */
    fun lastCode(email: String): String? = synchronized(world) { world.lastCode(email) }

    /** Registers a new device (as POST /v1/register does) and, when [email] is given, signs it in with that address. */
    fun register(email: String? = null): String = synchronized(world) {
        val token = world.register(null)
        if (email == null) token else {
            world.emailStart(JSONObject().put("email", email))
            world.emailVerify(token, JSONObject().put("email", email).put("code", world.lastCode(email))).optString("token")
        }
    }

    /** Distinct users with an open WebSocket. */
    fun online(): Int = synchronized(world) { world.online() }

    /** Runs the expiry sweep now (it also runs every 30 s). */
    fun sweep() = synchronized(world) { world.sweep() }

    private fun json(code: Int, o: JSONObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(o.toString())

    private fun bytes(b: ByteArray, type: String) = MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(b))

    private fun route(r: RecordedRequest): MockResponse {
        val url = r.requestUrl ?: throw ApiError(400, "Неверный запрос")
        val path = url.encodedPath.trimEnd('/')
        val token = r.getHeader("Authorization")?.removePrefix("Bearer")?.trim()?.ifEmpty { null }
        val caller = world.user(token)
        fun body() = try { JSONObject(r.body.readUtf8().ifBlank { "{}" }) } catch (e: Exception) { throw ApiError(400, "Неверный JSON") }
        fun me() = caller ?: throw ApiError(401, "Неизвестное устройство")
        val get = r.method == "GET"
        return when {
            path == "/v1/ws" -> upgrade(r, caller)
            get && path == "/v1/config" -> json(200, world.config())
            !get && path == "/v1/register" -> json(200, JSONObject().put("token", world.register(body().optJSONObject("device"))))
            !get && path == "/v1/auth/email/start" -> { world.emailStart(body()); json(200, JSONObject().put("ok", true)) }
            !get && path == "/v1/auth/email/verify" -> json(200, world.emailVerify(token, body()))
            !get && path == "/v1/auth/google" -> json(200, world.google(token, body()))
            get && path == "/v1/hazards" -> json(200, world.hazardsIn(caller, url.queryParameter("bbox")))
            get && path == "/v1/profile" -> json(200, world.profile(me()))
            !get && path == "/v1/profile" -> json(200, world.saveNick(me(), body()))
            !get && path == "/v1/radio" ->
                json(200, world.radio(me(), url.queryParameter("ch"), url.queryParameter("dur"), r.body.readByteArray()))
            get && path.startsWith("/v1/radio/") -> bytes(world.clip(path.substringAfterLast('/').toLongOrNull()), "audio/mp4")
            get && path == "/v1/version" -> json(200, world.version())
            get && path == "/v1/apk" -> bytes(config.updateApk ?: throw ApiError(404, "Обновления нет"),
                "application/vnd.android.package-archive")
            else -> throw ApiError(404, "Нет такого адреса")
        }
    }

    /** 426 below the minimum version, 401 for an unknown token, else the WebSocket. */
    private fun upgrade(r: RecordedRequest, caller: User?): MockResponse {
        val version = r.getHeader("X-App-Version")?.trim()?.toIntOrNull() ?: 0
        if (version < config.minVersion) return json(426, JSONObject().put("error", "Обновите приложение"))
        if (caller == null) return json(401, JSONObject().put("error", "Неизвестное устройство"))
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(world) { world.open(webSocket, caller) }
            override fun onMessage(webSocket: WebSocket, text: String) = synchronized(world) { world.message(webSocket, text) }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                synchronized(world) { world.close(webSocket) }
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = synchronized(world) { world.close(webSocket) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                synchronized(world) { world.close(webSocket) }
        })
    }
}
