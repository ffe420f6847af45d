/*
 * Runs the given suspending block once in the caller's coroutine.
 */
package vip.artpanda.android.firmware

internal suspend fun effects1(it: suspend () -> Unit) {
    it.invoke()
}
