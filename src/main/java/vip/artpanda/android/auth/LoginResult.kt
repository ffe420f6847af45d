/*
 * Groups an account session with its profile and security state as one value.
 */
package vip.artpanda.android.auth

data class LoginResult(
    val session: AccountSession,
    val profile: AccountProfile,
    val security: AccountSecurity,
)
