/*
 * Exception that carries a numeric status, an error code, a message and an optional retryAfter
 * value.
 */
package vip.artpanda.android.auth

class AuthFailure(
    val status: Int,
    val code: String,
    override val message: String,
    val retryAfter: Long? = null,
) : Exception(message)
