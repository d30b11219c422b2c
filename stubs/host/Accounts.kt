// Stands in for the phone's Google account provider behind Credential Manager (the framework service androidx.credentials uses on SDK 34+).
package ch.bridania.stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The accounts signed in on the phone, set by the host. */
object Accounts {
    /** The Google account offered at sign-in; null = none on the phone. */
    @JvmStatic var google: String? = null
}

/** Answers a Google ID token request with [Accounts.google]'s token (the stub server's unsigned
 *  `header.payload.x` JWT, see StubServer.googleToken), else with "no credential". */
@Implements(CredentialManager::class)
class ShadowCredentialManager {
    @Implementation
    protected fun getCredential(
        ctx: Context, request: GetCredentialRequest, signal: CancellationSignal?, executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val type = GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        val email = Accounts.google?.takeIf { request.credentialOptions.any { it.type == type } }
        executor.execute {
            if (email == null) callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no Google account"))
            else callback.onResult(GetCredentialResponse(Credential(type,
                GoogleIdTokenCredential.Builder().setId(email).setIdToken(StubServer.googleToken(email)).build().data)))
        }
    }
}
