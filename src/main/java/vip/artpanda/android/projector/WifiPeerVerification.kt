package vip.artpanda.android.projector

/**
 * 用协议 0x90 读取设备身份，并与期望身份比对。
 */
object WifiPeerVerification {
    /** 验证应答来自 [peer]，且身份与 [expected]、[saved] 一致，返回设备身份。 */
    suspend fun read(
        transport: WifiTransport, peer: String, expected: String?, saved: String? = null,
    ): String {
        val seq = transport.reserveSequence()
        val response = transport.exchange(
            ProjectorProtocol.deviceInfoRequest(seq), 3_000)
        if (response.peer != peer) throw WifiScanException(WifiScanError.WRONG_DEVICE)
        val frame = WifiWire.decode(response.frame, 2048)
        // 144 is 0x90. A sequence mismatch means the reply answers a different request.
        if (frame.command != 144 || frame.sequence != seq)
            throw WifiScanException(WifiScanError.INVALID_FRAME)
        val ouid = ProjectorProtocol.deviceIdentifier(frame)
        // The comparison ignores case. Expected and saved are each skipped when null.
        if (listOfNotNull(expected, saved).any { !it.equals(ouid, true) }) {
            throw WifiIdentityMismatch()
        }
        return ouid
    }
}
