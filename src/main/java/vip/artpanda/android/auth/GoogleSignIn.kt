/*
 * Obtains a Google ID token through Credential Manager and clears credential state on sign-out,
 * running both through a CredentialProviderSession. authorize checks Play services and requests a
 * credential bound to the caller's nonce. It then validates the credential type and maps each
 * credential-layer error to an AuthFailure code or to GoogleAuthorizationCancelled.
 */
package vip.artpanda.android.auth

import android.app.Activity
import android.content.Context
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

internal class GoogleSignIn {
    /**
     * Under a SupervisorJob, one failed child job does not cancel this scope or its other
     * children.
     */
    private val providerSession = CredentialProviderSession(
        CoroutineScope(SupervisorJob() + Dispatchers.Default),
    )

    fun requireAvailable(activity: Activity) {
        if (GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS
        ) {
            throw AuthFailure(0, "GOOGLE_UNAVAILABLE", "此设备暂不支持 Google 登录，请使用邮箱登录。")
        }
    }

    suspend fun authorize(activity: Activity, nonce: String): GoogleCredential =
        providerSession.authorize {
            // Rechecked inside the block, so authorize fails with GOOGLE_UNAVAILABLE even if
            // callers skip requireAvailable.
            requireAvailable(activity)
            try {
                // The nonce is embedded in the returned ID token, which ties the token to this
                // request.
                val option = GetSignInWithGoogleOption.Builder("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
                    .setNonce(nonce)
                    .build()
                val response = CredentialManager.create(activity).getCredential(
                    activity,
                    GetCredentialRequest.Builder().addCredentialOption(option).build(),
                )
                // Sign in with Google returns a CustomCredential, and any other class or type
                // counts as invalid.
                val custom = response.credential as? CustomCredential
                    ?: throw AuthFailure(0, "GOOGLE_INVALID", "Google 未返回有效的登录凭证，请重新尝试。")
                if (custom.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                    throw AuthFailure(0, "GOOGLE_INVALID", "Google 未返回有效的登录凭证，请重新尝试。")
                }
                val credential = GoogleIdTokenCredential.createFrom(custom.data)
                // For Google ID token credentials, credential.id is the account email.
                GoogleCredential(credential.idToken, credential.id)
            } catch (_: GetCredentialCancellationException) {
                throw GoogleAuthorizationCancelled()
            } catch (_: NoCredentialException) {
                throw AuthFailure(0, "GOOGLE_NO_CREDENTIAL", "未找到可用的 Google 登录凭证，请重试或使用邮箱登录。")
            } catch (_: GoogleIdTokenParsingException) {
                throw AuthFailure(0, "GOOGLE_INVALID", "Google 未返回有效的登录凭证，请重新尝试。")
            } catch (_: GetCredentialException) {
                throw AuthFailure(0, "GOOGLE_FAILED", "Google 登录未完成，请检查网络后重试，或使用邮箱登录。")
            }
        }

    fun signOut(context: Context): Job {
        val application = context.applicationContext
        // This uses the application context so the job holds no activity, and nothing is cleared
        // without Play services.
        return providerSession.clear {
            if (GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(application) == ConnectionResult.SUCCESS
            ) {
                CredentialManager
                    .create(application)
                    .clearCredentialState(ClearCredentialStateRequest())
            }
        }
    }
}
