/*
 * Sends a Google ID token with the device info to the auth endpoint and returns the server's JSON
 * reply.
 */
package app.core

import org.json.JSONObject

suspend fun googleAuth(idToken: String): JSONObject = SupermapApi.postJson(
    "/v1/auth/google",
    JSONObject().put("id_token", idToken).put("device", SupermapApi.deviceInfo)
)
