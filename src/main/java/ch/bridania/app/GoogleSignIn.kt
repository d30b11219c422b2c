package ch.bridania.app

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException

// Google sign-in through Credential Manager: the ID token the server exchanges for a person.
object GoogleSignIn {
    /** The server's OAuth web client id: the audience of the ID token. */
    private const val WEB_CLIENT_ID = "hint365-web.apps.googleusercontent.com"

    /** The ID token of the Google account the user picks; null when the user backs out.
     *  Any other failure throws with the text to show. */
    suspend fun idToken(ctx: Context): String? {
        val option = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(WEB_CLIENT_ID)
            .build()
        val cred = try {
            CredentialManager.create(ctx)
                .getCredential(ctx, GetCredentialRequest.Builder().addCredentialOption(option).build()).credential
        } catch (e: GetCredentialCancellationException) {
            return null
        } catch (e: NoCredentialException) {
            throw Exception(t(R.string.err_google_no_account), e)
        } catch (e: GetCredentialProviderConfigurationException) {
            throw Exception(t(R.string.err_google_off), e)
        } catch (e: GetCredentialUnsupportedException) {
            throw Exception(t(R.string.err_google_off), e)
        } catch (e: GetCredentialException) {
            ErrorReport.report("Google/signin", e)
            throw Exception(t(R.string.err_google_other), e)
        }
        try {
            if (cred is CustomCredential && cred.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL)
                return GoogleIdTokenCredential.createFrom(cred.data).idToken
        } catch (e: GoogleIdTokenParsingException) {
            ErrorReport.report("Google/token", e)
        }
        throw Exception(t(R.string.err_google_failed))
    }
}
