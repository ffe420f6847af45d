/*
 * Stand-in for Google sign-in, which can't run here (no Play services, no Google account):
 * - ShadowGoogleApiAvailability answers that Play services are available;
 * - GoogleSignInStandIn is a Credential Manager provider (androidx.credentials.CredentialProvider)
 *   that plays the account picker: it answers a Sign in with Google request with the account set
 *   in [account], as an unsigned "header.payload.signature" ID token whose claims carry the
 *   request's client id (aud) and nonce, as the account-server stand-in checks them; or it reports
 *   the picker closed (cancel) or no account.
 * install() hides Robolectric's platform Credential Manager service and registers the provider in
 * the app's package info, where Credential Manager then looks for one; tests add
 * ShadowGoogleApiAvailability to their Robolectric shadows.
 */
package vip.artpanda.android.stubs

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.time.Instant
import java.util.concurrent.Executor
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager

class GoogleSignInStandIn(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
        val email = account
        executor.execute {
            when {
                cancel -> callback.onError(GetCredentialCancellationException("picker closed"))
                option == null || email == null -> callback.onError(NoCredentialException("no Google account"))
                else -> callback.onResult(GetCredentialResponse(GoogleIdTokenCredential.Builder().setId(email).setIdToken(idToken(option, email)).build()))
            }
        }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        cleared++
        executor.execute { callback.onResult(null) }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException()) }

    private fun idToken(option: GetSignInWithGoogleOption, email: String): String {
        val claims = buildJsonObject {
            put("iss", "https://accounts.google.com")
            put("aud", option.serverClientId)
            put("sub", "google-" + email.lowercase())
            put("email", email)
            put("nonce", option.nonce)
            put("exp", Instant.now().epochSecond + 3600)
        }
        fun part(text: String) = Base64.encodeToString(text.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        return part("""{"alg":"none","typ":"JWT"}""") + "." + part(claims.toString()) + ".stand-in"
    }

    companion object {
        /** The Google account the picker answers with; null: the phone has none. */
        @Volatile var account: String? = "google.user@example.com"

        /** When set, the user closes the picker. */
        @Volatile var cancel = false

        /** How many times the app cleared its credential state (sign-out). */
        @Volatile var cleared = 0

        fun install(context: Context) {
            // Without the platform's own Credential Manager service, Credential Manager turns to
            // the provider named in the package info: this one.
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
            val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
            info.services = arrayOf(ServiceInfo().apply {
                name = GoogleSignInStandIn::class.java.name
                packageName = context.packageName
                applicationInfo = info.applicationInfo
                metaData = Bundle().apply {
                    putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleSignInStandIn::class.java.name)
                }
            })
        }
    }
}

/** Play services, as the app asks for them: present and up to date. */
@Implements(GoogleApiAvailability::class)
class ShadowGoogleApiAvailability {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
}
