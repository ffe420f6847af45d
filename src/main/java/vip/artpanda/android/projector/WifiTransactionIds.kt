/*
 * Draws random unsigned 32-bit values, redrawing zero, matching the session range request accepts.
 */
package vip.artpanda.android.projector

import java.security.SecureRandom

internal object WifiTransactionIds {
    private val random = SecureRandom()
    fun next(): Long {
        var value = 0L
        while (value == 0L) value = random.nextInt().toLong() and 0xFFFFFFFFL
        return value
    }
}
