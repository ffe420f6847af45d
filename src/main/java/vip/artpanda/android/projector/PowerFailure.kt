/*
 * Ways a power command can fail, each carrying a fixed message string.
 */
package vip.artpanda.android.projector

enum class PowerFailure(val message: String) {
    TIMEOUT("操作超过 1 分钟，已停止等待，请检查设备后重试。"),
    UNSUPPORTED("设备返回不支持蓝牙开机，请确认固件提供开机功能。"),
    DEVICE_ERROR("设备未确认主芯片运行，请检查设备状态后重试。"),
    DEADLINE("20 秒内未收到有效运行回执，不能确认开机。请检查固件、电源和距离。"),
    WRITE_PENDING("蓝牙写入尚未完成，已停止重发。请重新连接设备后重试。"),
    WRITE_FAILED("蓝牙发送失败，尚未确认开机。"),
    DISCONNECTED("蓝牙连接或当前账号已变化，已停止等待；已发出的开机指令无法撤回。"),
    BUSY("蓝牙正在配网、传图或执行其他操作，请完成后再开机。")
}
