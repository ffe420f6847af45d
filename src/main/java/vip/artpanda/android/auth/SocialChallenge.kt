/*
 * Serializable challenge with an id, a nonce and an expiry, mapped from the keys challenge_id,
 * nonce and expires_at; the expiry stays a plain string.
 */
package vip.artpanda.android.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SocialChallenge(
    @SerialName("challenge_id") val challengeId: String,
    val nonce: String,
    @SerialName("expires_at") val expiresAt: String,
)
