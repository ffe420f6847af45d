package vip.artpanda.android.auth

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Tokens the account API issues at login, registration and refresh; expiries are ISO-8601 instants. */
@Serializable
data class Tokens(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("access_expires_at") val accessExpiresAt: String,
    @SerialName("refresh_expires_at") val refreshExpiresAt: String,
) {
    /** Throws IllegalArgumentException unless both tokens are set and both expiries are instants. */
    fun validate(): Tokens {
        require(accessToken.isNotBlank() && refreshToken.isNotBlank())
        require(runCatching { Instant.parse(accessExpiresAt); Instant.parse(refreshExpiresAt) }.isSuccess)
        return this
    }
}
