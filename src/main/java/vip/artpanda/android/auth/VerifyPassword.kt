package vip.artpanda.android.auth

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Builds the email-password identity proof for [session]; only email sessions are supported.
 */
suspend fun verifyPassword(session: AccountSession, password: String): JsonObject {
    // Throws IllegalStateException for non-email sessions before any proof is built.
    check(session.provider == "email")
    return buildJsonObject {
        put("provider", "email")
        put("password", password)
    }
}
