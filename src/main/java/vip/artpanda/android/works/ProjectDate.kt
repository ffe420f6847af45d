/*
 * Converts between this program's timestamps and Unix seconds by one fixed offset: now() subtracts
 * it, unix() adds it back.
 */
package vip.artpanda.android.works

object ProjectDate {
    const val UNIX_OFFSET = 978_307_200.0

    fun now(): Double = System.currentTimeMillis() / 1_000.0 - UNIX_OFFSET

    fun unix(value: Double): Double = value + UNIX_OFFSET
}
