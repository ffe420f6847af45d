/*
 * Serializable signed-in account record with provider and tokens; its id defaults to a fresh
 * random UUID string.
 */
package vip.artpanda.android.auth

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class AccountSession(
    val id: String = UUID.randomUUID().toString(),
    val accountId: String,
    val email: String,
    val provider: String,
    val tokens: Tokens,
)
