package app.core

import android.app.Activity
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Вход и конфигурация сервера. */
object AuthRepository {

	/** client id Google, полученный с сервера. */
	val clientId = MutableStateFlow("")
	/**
	 * Defaults to true, and fetchConfig keeps true when the server omits the "email" key.
	 */
	val emailEnabled = MutableStateFlow(true)

	/** Сохранить профиль и токен после успешного входа. */
	private fun saveAccount(json: JSONObject) {
		Prefs.sp.edit().putBoolean("account", true).apply()
		Prefs.sp.edit().putString("account_email", json.optString("email")).apply()
		Prefs.sp.edit().putString("account_name", json.optString("name")).apply()
		// Вход выполнен: отметку о пропуске входа сбрасываем.
		Prefs.sp.edit().putBoolean("login_skipped", false).apply()
		// сохраняем токен, если сервер его выдал
		json.optString("token").ifEmpty { null }
			?.let { Prefs.sp.edit().putString("token", it).apply() }
		// Runs only after the token line, so the new token is already in prefs when the connection
		// is reset.
		HazardClient.resetConnection()
	}

	/** Вход по коду из письма. */
	suspend fun login(email: String, code: String) {
		// Email and code are trimmed, so stray spaces from pasting or the keyboard don't fail
		// verification.
		val json = withContext(Dispatchers.IO) { SupermapApi.verifyEmailCode(email.trim(), code.trim()) }
		saveAccount(json)
	}

	/**
	 * Google-вход через Credential Manager. null — успех или отмена, иначе текст ошибки.
	 */
	suspend fun signInWithGoogle(activity: Activity): String? {
		val cid = clientId.value
		// Stays empty until fetchConfig succeeds, or when the server sends no "google_client_id".
		if (cid.isEmpty())
			return "Вход через Google ещё не настроен"   // сервер не отдал client id
		return try {
			val option = GetSignInWithGoogleOption.Builder(cid).build()
			val request = GetCredentialRequest(listOf(option))
			val result = CredentialManager.create(activity).getCredential(activity, request)
			val cred = result.credential
			if (cred is CustomCredential && cred.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
				val idToken = GoogleIdTokenCredential.createFrom(cred.data).idToken
				val json = withContext(Dispatchers.IO) { SupermapApi.googleAuth(idToken) }
				saveAccount(json)
				null
			} else "Google вернул неизвестный ответ"
		} catch (e: GetCredentialCancellationException) {
			null   // пользователь закрыл окно выбора аккаунта — не ошибка
		} catch (e: ApiException) {
			e.message
		} catch (e: Exception) {
			"Google: " + (e.message ?: e.javaClass.simpleName)
		}
	}

	/**
	 * Проверить адрес сервера и, если он годится, сохранить его.
	 */
	suspend fun validateAndSaveServer(server: String) {
		val valid = try {
			withContext(Dispatchers.IO) { SupermapApi.checkServer(server) }
		} catch (e: Exception) { false }
		// An invalid or unreachable server leaves the stored one unchanged and reports nothing.
		if (!valid) return
		Prefs.sp.edit().putString("server", server).apply()
		HazardClient.resetConnection()
	}

	suspend fun refreshSession() = fetchConfig()

	/** Подтянуть настройки сервера: client id Google и доступность почтового входа. */
	suspend fun fetchConfig() {
		try {
			val json = withContext(Dispatchers.IO) { SupermapApi.fetchConfig() }
			// A missing key gives an empty string, which makes signInWithGoogle refuse to start.
			clientId.value = json.optString("google_client_id")
			emailEnabled.value = json.optBoolean("email", true)
			HelpNotifier.loginRequired = json.optBoolean("require_account", true)
			// сервер вернул свой адрес: если он другой, проверяем и сохраняем его
			val reported = json.optString("server").trim('/')
			// Only https addresses are accepted, and the equality check skips re-validating the
			// current server.
			if (reported.startsWith("https://") && reported != SupermapApi.baseUrl())
				validateAndSaveServer(reported)
		} catch (_: Exception) {}
	}
}
