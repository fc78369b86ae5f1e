package app.core

import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * REST-клиент сервера (он же ApiClient). Адрес — настройка "server" без слеша в конце; токен
 * устройства идёт в Authorization: Bearer. Ответ не 2xx — ApiException с текстом сервера.
 * Всё, кроме fetch, блокирует поток: звать на IO.
 */
object SupermapApi {
    /** Версия приложения для сервера: ниже его минимума он отвечает 426. */
    const val APP_VERSION = 2

    // One client for REST and the WebSocket, so the version header goes on the upgrade too.
    @JvmField
    val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("X-App-Version", APP_VERSION.toString()).build())
        }
        .build()

    fun baseUrl(): String = (AppUpdater.prefs.getString("server", "") ?: "").trimEnd('/')

    /** Сведения об устройстве для регистрации и входа. */
    val deviceInfo: JSONObject
        get() = JSONObject().put("model", Build.MODEL).put("manufacturer", Build.MANUFACTURER)
            .put("sdk", Build.VERSION.SDK_INT).put("app", APP_VERSION)

    /** Запрос по пути от адреса сервера (или по полному адресу) с токеном устройства. */
    fun buildRequest(pathOrUrl: String): Request.Builder {
        val url = if (pathOrUrl.startsWith("http")) pathOrUrl else baseUrl() + pathOrUrl
        val builder = Request.Builder().url(url)
        val token = AppUpdater.prefs.getString("token", "") ?: ""
        if (token.isNotEmpty()) builder.header("Authorization", "Bearer $token")
        return builder
    }

    fun readResponse(r: Response): JSONObject = r.use {
        val text = it.body?.string() ?: ""
        if (!it.isSuccessful) {
            val msg = try { JSONObject(text).optString("error") } catch (e: Exception) { "" }
            throw ApiException(it.code, msg.ifEmpty { "HTTP ${it.code}" })
        }
        JSONObject(text)
    }

    fun execute(req: Request): JSONObject = readResponse(client.newCall(req).execute())

    fun postJson(path: String, body: JSONObject): JSONObject = execute(
        buildRequest(path).post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()
    )

    /** Отвечает ли по этому адресу сервер (GET /v1/config, без токена). */
    fun checkServer(server: String): Boolean = FetchConfigCoroutine(server, null).invoke(null, null) as Boolean

    fun fetchConfig(): JSONObject = execute(buildRequest("/v1/config").build())

    suspend fun verifyEmailCode(email: String, code: String): JSONObject =
        coroutineScope { EmailVerifyRequest(email, code)(this) }

    suspend fun googleAuth(idToken: String): JSONObject = app.core.googleAuth(idToken)

    /** Регистрация устройства: новый токен. Можно звать с главного потока. */
    suspend fun fetch(onStart: () -> Unit = {}): String {
        onStart()
        val reply = withContext(Dispatchers.IO) { postJson("/v1/register", JSONObject().put("device", deviceInfo)) }
        return reply.getString("token")
    }

    /** Профиль пользователя. */
    fun loadJson(): JSONObject = execute(buildRequest("/v1/profile").build())

    fun saveNick(nick: String): JSONObject = postJson("/v1/profile", JSONObject().put("nick", nick))
}
