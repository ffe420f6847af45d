/*
 * Holds a reset token and its expiry, decoded with kotlinx.serialization from the snake_case keys
 * reset_token and expires_at; the expiry stays an unparsed string.
 */
package vip.artpanda.android.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ResetGrant(
    @SerialName("reset_token") val resetToken: String,
    @SerialName("expires_at") val expiresAt: String,
)
