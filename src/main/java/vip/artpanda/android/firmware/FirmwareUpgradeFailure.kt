package vip.artpanda.android.firmware

/** Firmware upgrade failures, each with a user-facing description. */
enum class FirmwareUpgradeFailure(val description: String) {
    IN_PROGRESS("设备正在升级，请等待当前操作完成。"),
    RELEASE_CHANGED("更新版本或固件已变化，请重新检查后再开始。"),
    /**
     * Also raised when a recovered route is invalid, not only when the identity differs.
     */
    DEVICE_CHANGED("当前设备或连接已变化，未继续发送固件。"),
    NOT_READY("设备正在处理其他操作，请稍后再升级。"),
    REJECTED("设备未接受固件，请检查升级结果。"),
    INVALID_REPLY("设备回执无法确认，请检查升级结果。")
}
