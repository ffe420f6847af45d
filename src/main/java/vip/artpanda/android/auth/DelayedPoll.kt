/*
 * Waits the given number of seconds, then calls query once.
 */
package vip.artpanda.android.auth

import kotlinx.coroutines.delay

internal suspend fun AccountDeletionViewModel.delayedPoll(seconds: Long) {
    // The cap keeps the millisecond multiplication from overflowing Long.
    delay(seconds.coerceAtMost(Long.MAX_VALUE / 1_000) * 1_000)
    query()
}
