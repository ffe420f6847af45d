/*
 * Lists the failure kinds of projector LAN operations. Each constant carries the Chinese
 * user-facing message that LanException uses as its exception message.
 */
package vip.artpanda.android.projector

/**
 * LAN error kinds, each with the user-facing description shown for it.
 */
enum class LanError(val description: String) {
    INVALID_ADDRESS("请输入投影仪的有效局域网 IP 地址。"),
    INVALID_IDENTITY("设备身份暂未确认，请检查是否连接了正确的 Artpanda 设备。"),
    IDENTITY_MISMATCH("当前网络中的设备与所选投影仪不一致，没有继续发送。"),
    HOTSPOT_NOT_CONNECTED("手机当前未确认连接这台投影仪的热点，请通过同一 Wi-Fi 重新核验，或连接设备热点后重试。"),
    TARGET_CHANGED("所选设备或账号已经变化，本次操作已停止，当前画稿已保留。"),
    SHUTDOWN_REJECTED("设备没有接受关机指令，未自动重试。请检查设备固件和当前状态。"),
    CONNECTION_PAGE_UNCONFIRMED("设备尚未确认返回连接二维码，请检查连接后重试。"),
    INVALID_RUNTIME("暂时读不到设备运行状态，请检查固件版本后重试。"),
    INVALID_WIFI("已收到设备响应，但暂时无法识别它的 Wi-Fi 数据。需要核对这台设备的接口格式。"),
    BUSY("设备正在处理其他操作，请稍后重试。"),
    ROUTE_UNAVAILABLE("当前 Wi-Fi 中暂未找到这台投影仪。请确认手机与设备同网，或连接设备热点后重试；当前画稿已保留。"),
    TRANSPORT("暂时无法访问所选投影仪，请检查设备热点、同网连接及本地网络权限。"),
    /**
     * LanException swaps this text for a variant that shows the status code whenever one is
     * supplied.
     */
    HTTP_STATUS("设备接口返回错误，请重试。"),
}
