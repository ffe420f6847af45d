/*
 * Builds request frames for a Wi-Fi provisioning exchange and checks network credentials before
 * they are sent. request assembles a payload from an operation code and a transaction id. For
 * START only, it adds the security type and the length-prefixed SSID and password, then hands the
 * payload to WifiWire.frame with COMMAND; replies carrying RESPONSE are decoded by WifiApiReply.
 * validate runs inside request, so a START with bad input throws WifiApiException before any bytes
 * are framed.
 */
package vip.artpanda.android.projector

object WifiApiProtocol {
    enum class Operation(val code: Int) { CAPABILITIES(0), START(1), RESULT(2), STATUS(3) }
    enum class ResultCode(val code: Int, val message: String) {
        OK(0, "设备已受理，正在确认连接结果。"),
        BUSY(1, "设备正在执行其他操作，请等待完成。"),
        INVALID_ARGUMENT(2, "网络名称或密码不符合设备要求，请检查后修改。"),
        UNSUPPORTED_SECURITY(3, "设备暂不支持此网络的加密方式，请选择其他网络。"),
        TRANSACTION_NOT_FOUND(4, "设备没有这次配网记录，请查询当前 Wi-Fi 状态。"),
        AUTHENTICATION_FAILED(5, "Wi-Fi 认证失败，请检查密码后重新输入。"),
        ASSOCIATION_FAILED(6, "设备未能连接该 Wi-Fi，请检查信号和路由器后重试。"),
        DHCP_TIMEOUT(7, "设备未能取得有效 IP，请检查路由器的地址分配。"),
        JOIN_TIMEOUT(8, "暂未确认连接完成，请先查询当前 Wi-Fi 状态。"),
        SUPERSEDED(9, "另一个操作已更改设备网络，请刷新当前状态。"),
        INTERNAL_ERROR(10, "设备未能完成配网，请检查状态后再试。"),
        DISCONNECTED(11, "设备当前未连接到有效的 Wi-Fi 网络。"),
        TRANSACTION_EXPIRED(12, "配网记录已过期，请查询当前 Wi-Fi 状态。"),
    }
    enum class State(val code: Int) { IDLE(0), ASSOCIATING(1), OBTAINING_IP(2), CONNECTED(3), FAILED(4) }

    const val COMMAND = 0x22
    const val RESPONSE = 0xa2
    /**
     * Rejects control bytes below 0x20, DEL (0x7f), double quote (0x22) and backslash (0x5c).
     * Bytes from 0x80 up pass for SSIDs, so multi-byte UTF-8 names work, while password mode also
     * caps at 0x7e, limiting it to printable ASCII. An empty array passes.
     */
    fun supportedText(bytes: ByteArray, password: Boolean = false): Boolean = bytes.all {
        val value = it.unsigned()
        value >= 0x20 && value != 0x7f && value != 0x22 && value != 0x5c && (!password || value <= 0x7e)
    }

    fun validate(ssid: String, password: String, security: Int) {
        val name = ssid.toByteArray(Charsets.UTF_8)
        val phrase = password.toByteArray(Charsets.UTF_8)
        if (name.isEmpty()) invalid("请选择或填写 Wi-Fi 名称。")
        if (name.size > 32) invalid("Wi-Fi 名称不能超过 32 个 UTF-8 字节。")
        if (!supportedText(name)) invalid("Wi-Fi 名称含设备不支持的字符（双引号、反斜线或控制字符）。")
        // An out-of-range security value is reported as the UNSUPPORTED_SECURITY result rather
        // than as an input message.
        if (security !in 0..3) throw WifiApiException(WifiApiError.REMOTE, ResultCode.UNSUPPORTED_SECURITY)
        // Open networks (security 0) must have no password; every other type needs 8 to 63 bytes,
        // so a 7-byte password with security 2 fails here.
        if (security == 0) { if (phrase.isNotEmpty()) invalid("开放网络无需填写密码。") } else if (phrase.size !in 8..63) invalid("Wi-Fi 密码需为 8–63 个可打印 ASCII 字符。")
        if (!supportedText(phrase, true)) invalid("密码含设备不支持的字符，请使用可打印 ASCII 字符，并避开双引号和反斜线。")
    }
    fun request(operation: Operation, transactionId: Long = 0, sequence: Int, ssid: String? = null, password: String? = null, security: Int = 2): ByteArray {
        val expectsTransaction = operation == Operation.START || operation == Operation.RESULT
        // The id must fit in 32 bits, and START and RESULT need a nonzero id while CAPABILITIES
        // and STATUS need zero; passing 5 with STATUS throws.
        if (transactionId !in 0..0xffff_ffffL || expectsTransaction != (transactionId != 0L)) throw WifiApiException(WifiApiError.INVALID_REPLY)
        // The payload starts with the value 1 and the operation code, followed by
        // WifiWire.be32(transactionId).
        var payload = byteArrayOf(1, operation.code.toByte()) + WifiWire.be32(transactionId)
        if (operation == Operation.START) {
            if (ssid == null || password == null) throw WifiApiException(WifiApiError.INPUT)
            validate(ssid, password, security)
            val name = ssid.toByteArray(); val phrase = password.toByteArray()
            // Each length fits in one byte because validate caps the SSID at 32 and the password
            // at 63 bytes.
            payload += byteArrayOf(security.toByte(), name.size.toByte(), phrase.size.toByte()) + name + phrase
            // The password array is zeroed once appended, since the concatenation into payload
            // made a new array holding its own copy.
            phrase.fill(0)
        } else if (ssid != null || password != null) throw WifiApiException(WifiApiError.INVALID_REPLY)
        // finally zeroes the payload, including the password, whether framing succeeds or throws.
        try { return WifiWire.frame(sequence, COMMAND, payload) } finally { payload.fill(0) }
    }
    private fun invalid(message: String): Nothing = throw WifiApiException(WifiApiError.INPUT, input = message)
}
