/*
 * Always returns null, so callers never receive a value from it.
 */
package vip.artpanda.android.firmware

internal suspend fun effects4(): Any? {
    return null
}
