/*
 * Suspend wrapper around one ApiClient.postJson call, returning its result unchanged.
 */
package app.core

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Calls `/v1/auth/email/start` with [email]. */
class EmailStartRequest(val email: String) {
    suspend operator fun invoke(scope: CoroutineScope) =
        ApiClient.postJson("/v1/auth/email/start", JSONObject().put("email", email))
}
