/*
 * Carries a WifiApiError kind and an optional device result code. The message is the given input
 * text, or else a Chinese user-facing default chosen by kind.
 */
package vip.artpanda.android.projector

class WifiApiException(
    val kind: WifiApiError,
    val result: WifiApiProtocol.ResultCode? = null,
    input: String? = null
) : Exception(input ?: when (kind) {
    WifiApiError.INVALID_REPLY,
    WifiApiError.WRONG_TRANSACTION,
    WifiApiError.WRONG_SSID -> "设备回执与本次请求不匹配，尚未确认成功。"
    WifiApiError.BUSY -> "设备正在执行其他操作，请等待完成。"
    WifiApiError.CAPABILITIES_UNAVAILABLE -> "未取得接口能力回执，请检查连接及设备固件。"
    WifiApiError.UNSUPPORTED -> "设备未提供所需接口，请检查配套固件。"
    WifiApiError.RESULT_UNCONFIRMED -> "暂未确认配网结果，请查询原记录，不要重复提交密码。"
    WifiApiError.CHECKPOINT_FAILED -> "未能保存本次配网编号，尚未发送密码。"
    WifiApiError.TRANSPORT_UNCERTAIN -> "蓝牙发送未完成，请重新连接后查询原配网结果。"
    /**
     * For REMOTE the message comes from the result code, and it is null when no result is given.
     */
    WifiApiError.REMOTE -> result?.message
    WifiApiError.INPUT -> "请选择网络并填写密码。"
})
