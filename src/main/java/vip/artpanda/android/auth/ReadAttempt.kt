/*
 * Tags one racing attempt's result with whether it came from the direct path.
 */
package vip.artpanda.android.auth

internal data class ReadAttempt(
    val direct: Boolean,
    val result: Result<AccountHttpReply>
)
