/*
 * Single-method suspending interface that reads bytes from a path at an address, with a size
 * limit.
 */
package vip.artpanda.android.firmware

import vip.artpanda.android.projector.LanException

fun interface FirmwareContentTransport {
    @Throws(LanException::class)
    suspend fun read(address: String, path: String, maximum: Int): ByteArray
}
