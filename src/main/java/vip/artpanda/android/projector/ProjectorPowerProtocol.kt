/*
 * Builds and parses power frames. frame wraps a leading byte 1 and the operation code under
 * COMMAND. reply accepts only ACK frames carrying that same leading byte.
 */
package vip.artpanda.android.projector

object ProjectorPowerProtocol {
    const val COMMAND = 0x50
    const val ACK = 0xd0

    enum class Operation(val code: Int) { QUERY(0), ON(1) }
    enum class DeviceState(val code: Int) { UNKNOWN(0), STANDBY(1), STARTING(2), RUNNING(3), FAULT(4) }
    enum class Result(val code: Int) { OK(0), UNSUPPORTED(1), INVALID(2), HARDWARE_ERROR(3) }

    data class Reply(val sequence: Int, val operation: Operation, val result: Result, val state: DeviceState)

    fun frame(sequence: Int, operation: Operation): ByteArray {
        /**
         * Sequence must be 1..0xfff0 (65520), so 0 throws IllegalArgumentException.
         */
        require(sequence in 1..0xfff0)
        return ProjectorProtocol.frame(sequence, COMMAND, byteArrayOf(1, operation.code.toByte()))
    }

    fun reply(frame: BleFrame): Reply? {
        // Any frame that is not ACK, has a payload size other than 4, or has a first byte other
        // than 1 yields null.
        if (frame.command != ACK || frame.payload.size != 4 || frame.payload[0].toInt() != 1) return null
        // Unknown codes return null, never throw. For example, payload [1,1,0,3] becomes
        // Reply(sequence, ON, OK, RUNNING).
        val operation = Operation.entries.find { it.code == frame.payload[1].toInt() } ?: return null
        val result = Result.entries.find { it.code == frame.payload[2].toInt() } ?: return null
        val state = DeviceState.entries.find { it.code == frame.payload[3].toInt() } ?: return null
        return Reply(frame.sequence, operation, result, state)
    }
}
