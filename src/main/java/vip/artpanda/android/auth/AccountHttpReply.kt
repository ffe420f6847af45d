/*
 * Holds one account HTTP reply: status code, body text and optional retryAfter text.
 */
package vip.artpanda.android.auth

data class AccountHttpReply(val status: Int, val text: String, val retryAfter: String? = null)
