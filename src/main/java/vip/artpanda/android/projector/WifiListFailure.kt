/*
 * Lists the ways loading the Wi-Fi list can fail. Each case pairs user-facing title and detail
 * text with two flags that decide whether the UI offers a retry and whether it falls back to
 * manual network entry.
 */
package vip.artpanda.android.projector

enum class WifiListFailure(
    val title: String,
    val detail: String,
    val canRetry: Boolean,
    val allowsManualEntry: Boolean,
) {
    IDENTITY_TIMEOUT("未能确认投影仪", "未收到设备身份应答。请靠近投影仪后重试。", canRetry = true, allowsManualEntry = false),
    SCAN_TIMEOUT("读取网络失败", "设备扫描应答超时。请重试，仍失败可重新选择投影仪。", canRetry = true, allowsManualEntry = true),
    /**
     * Final case with no retry and no manual entry; its detail also serves as
     * WifiIdentityMismatch's message.
     */
    IDENTITY_MISMATCH("设备身份不符", "设备身份与已确认目标不符，未发送扫描指令。", canRetry = false, allowsManualEntry = false),
    CAPABILITY_UNCONFIRMED("尚未确认设备的扫描能力", "暂未收到设备的接口能力回复，请检查网络，或重启投影仪后重试。", canRetry = true, allowsManualEntry = true),
    UNSUPPORTED("设备暂不支持扫描网络", "设备没有提供可用的扫描接口。请确认设备及固件版本。", canRetry = false, allowsManualEntry = true),
    BUSY("设备忙，请稍后重试", "等待当前设备操作结束后重试。", canRetry = true, allowsManualEntry = true),
    DISCONNECTED("蓝牙连接已断开", "请重新连接所选投影仪。", canRetry = false, allowsManualEntry = false),
    UNREADABLE("读取网络失败", "未收到有效的网络列表，请重试。", canRetry = true, allowsManualEntry = false),
}
