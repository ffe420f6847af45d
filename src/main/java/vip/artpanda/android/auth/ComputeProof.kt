/*
 * Computes an identity proof by applying the given verification function to the session.
 */
package vip.artpanda.android.auth

import kotlinx.serialization.json.JsonObject

internal suspend fun computeProof(
    verification: suspend (AccountSession) -> JsonObject,
    session: AccountSession,
): JsonObject =
    verification(session)
