/*
 * Retries until preferences hold a token, fetching and saving one whenever it is missing and
 * reconnecting the app if it is running. The notice stays visible, with error text during retries,
 * and is hidden once a token is found.
 */
package app.core

import kotlinx.coroutines.delay

class TokenRefresher {

    suspend fun run() {
            // Counts only generic failures, not ApiException ones.
            var attempt = 0
            AppState.noticeVisible.value = true
            AppState.noticeError.value = null

            while (true) {
                val tokenPrefs = AppPrefs.sp
                val token = tokenPrefs.getString("token", "") ?: ""

                if (token.isEmpty()) {
                    try {
                        val newToken = ApiClient.fetch { }

                        AppPrefs.sp.edit()
                            .putString("token", newToken)
                            .apply()

                        if (AppState.running) {
                            AppState.reconnect()
                        }
                    } catch (e: ApiException) {
                        AppState.noticeError.value = e.message

                        // при 429 ждём минуту, иначе 10 секунд
                        val delayMs = if (e.code == 429) 60_000L else 10_000L

                        delay(delayMs)

                    } catch (e: Exception) {
                        // With this backoff the waits are 3, 6, 12 and 24 s, then 48 s from the
                        // fifth failure on.
                        AppState.noticeError.value = "нет связи с сервером"

                        // Экспоненциальная задержка, не больше минуты
                        delay(minOf(60_000L, 3_000L * (1 shl minOf(attempt, 4))))
                        attempt++
                    }
                    // Rereads preferences, so a saved token ends the loop on the next pass.
                    continue
                }

                AppState.noticeError.value = null
                // noticeVisible stays true only while a token is missing.
                AppState.noticeVisible.value = false

                return
            }
    }
}
