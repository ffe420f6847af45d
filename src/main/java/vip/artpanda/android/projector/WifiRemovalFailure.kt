/*
 * Lists the ways a Wi-Fi removal can fail, each with a user-facing message; INVALID_REPLY and
 * REJECTED tell the user the device record was kept.
 */
package vip.artpanda.android.projector

internal enum class WifiRemovalFailure(val description: String) {
    NOT_CONNECTED("暂时无法连接这台设备，无法清除它保存的 Wi-Fi。请连接设备后再删除。"),
    BUSY("设备正在处理其他操作，请稍后再删除。"),
    INVALID_REPLY("设备未返回有效的 Wi-Fi 清除结果，设备记录已保留。"),
    REJECTED("设备未接受忘记 Wi-Fi 的指令，设备记录已保留。"),
    NETWORK_CHANGED("设备网络已变化，请重新确认后再删除。"),
    UNCONFIRMED("清除请求已发送，但暂未确认设备断网。请保持蓝牙连接后再检查删除结果。"),
    MISSING_RECORD("暂时没有这台设备的网络地址，无法清除硬件保存的 Wi-Fi。请先连接设备后再删除。"),
}
