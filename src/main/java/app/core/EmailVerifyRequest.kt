/*
 * Posts email, code and ApiClient.deviceInfo together as one JSON object and returns whatever
 * ApiClient.postJson returns.
 */
package app.core

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Calls `/v1/auth/email/verify` with [email], [code] and the device info. */
class EmailVerifyRequest(val email: String, val code: String) {
    suspend operator fun invoke(scope: CoroutineScope) =
        ApiClient.postJson(
            "/v1/auth/email/verify",
            JSONObject()
                .put("email", email)
                .put("code", code)
                .put("device", ApiClient.deviceInfo)
        )
}
