/*
 * Holds a code challenge's id, generation and resend and expiry times as strings, read from
 * snake_case JSON keys.
 */
package vip.artpanda.android.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CodeReceipt(
    @SerialName("challenge_id") val challengeId: String,
    val generation: String,
    @SerialName("resend_after") val resendAfter: String,
    @SerialName("expires_at") val expiresAt: String,
)
