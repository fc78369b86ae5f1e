/*
 * Stand-in for Google's account service on the device, which is not here: a Robolectric shadow of the
 * framework CredentialManager's getCredential. It answers with one Google ID-token credential for the
 * account in the `google.account` system property (default driver@example.com); the ID token is an
 * unsigned JWT whose payload carries sub, email, name and aud = the server client id the app asked for.
 * With the property empty it answers as a device without a Google account does (no credential).
 * Registered for the tests and the run command by `shadows=` in src/test/resources/robolectric.properties.
 */
package stub.google

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(CredentialManager::class)
class ShadowCredentialManager {
    @Implementation
    protected fun getCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val email = System.getProperty("google.account", "driver@example.com")
        if (email.isEmpty()) {
            executor.execute { callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account on this device")) }
            return
        }
        val clientId = GetSignInWithGoogleOption.createFrom(request.credentialOptions.first().credentialRetrievalData).serverClientId
        val name = email.substringBefore('@')
        val payload = JSONObject().put("sub", email).put("email", email).put("name", name).put("aud", clientId)
        val jwt = listOf(JSONObject().put("alg", "none").put("typ", "JWT"), payload)
            .joinToString(".", postfix = ".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toString().toByteArray()) }
        val google = GoogleIdTokenCredential.Builder().setId(email).setIdToken(jwt).setDisplayName(name).build()
        executor.execute { callback.onResult(GetCredentialResponse(Credential(google.type, google.data))) }
    }
}
