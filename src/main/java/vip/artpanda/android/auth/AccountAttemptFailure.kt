/*
 * Exception carrying whether the request had started and whether it timed out.
 */
package vip.artpanda.android.auth

internal class AccountAttemptFailure(
    val requestStarted: Boolean,
    val timedOut: Boolean = false
) : Exception()
