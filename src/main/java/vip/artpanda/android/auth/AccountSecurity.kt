/*
 * Holds an account's sign-in providers, account type and password status for
 * kotlinx.serialization; masked_email alone may be absent, decoding to null.
 */
package vip.artpanda.android.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AccountSecurity(
    @SerialName("account_type") val accountType: String,
    val providers: List<String>,
    @SerialName("masked_email") val maskedEmail: String? = null,
    @SerialName("has_password") val hasPassword: Boolean,
)
