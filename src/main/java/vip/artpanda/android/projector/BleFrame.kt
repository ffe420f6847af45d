package vip.artpanda.android.projector

data class BleFrame(
    val sequence: Int,
    val command: Int,
    val payload: ByteArray,
) {
    // Payload is compared by content rather than by array identity.
    override fun equals(other: Any?): Boolean =
        other is BleFrame && sequence == other.sequence && command == other.command &&
            payload.contentEquals(other.payload)

    /**
     * Hashes the same fields that equals compares, with the payload hashed by content, so equal
     * frames hash equally.
     */
    override fun hashCode(): Int = (sequence * 31 + command) * 31 + payload.contentHashCode()
}
