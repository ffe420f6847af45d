/*
 * Builds scan request frames under command 0x21 and defines the operation and status codes;
 * responses use 0xA1 and are parsed by WifiScanPage.
 */
package vip.artpanda.android.projector

internal object WifiScanProtocol {
    const val COMMAND = 0x21
    const val RESPONSE = 0xA1
    fun request(operation: Operation, sequence: Int, session: Long, offset: Int = 0): ByteArray {
        // The offset only applies to POLL, so START with offset 3 is rejected.
        if (session !in 1L..0xFFFF_FFFFL || sequence !in 1..65520 || offset !in 0..63 ||
            operation != Operation.POLL && offset != 0
        ) throw WifiScanException(WifiScanError.INVALID_REQUEST)
        return WifiWire.frame(sequence, COMMAND, byteArrayOf(1, operation.code.toByte()) +
            WifiWire.be32(session) + WifiWire.be16(offset))
    }

    enum class Operation(val code: Int) { START(0), POLL(1), CANCEL(2) }
    enum class Status(val code: Int) { PENDING(0), PAGE(1), FAILED(2), UNSUPPORTED(3), CANCELLED(4), EXPIRED(5), BUSY(6) }
}
