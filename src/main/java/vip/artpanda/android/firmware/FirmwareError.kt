/*
 * Maps each firmware failure kind to a fixed Chinese message shown to the user.
 */
package vip.artpanda.android.firmware

internal enum class FirmwareError(val description: String) {
    NOT_REPORTED("设备暂未提供发布版本号。"),
    WIFI_REQUIRED("请先让投影仪连接 Wi-Fi，连接后才能升级。"),
    INVALID_DEVICE("设备未返回有效的升级信息，请重新检查。"),
    UNSUPPORTED_LAYOUT("暂时无法确认这台设备支持升级，请稍后再试。"),
    INCOMPATIBLE_VERSION("当前设备版本或芯片不支持此次升级。"),
    INVALID_MANIFEST("更新信息暂时无法核验，请稍后重试。"),
    DEVICE_CHANGED("设备连接已变化，请重新检查更新。"),
    /**
     * SERVICE is the only kind whose text FirmwareException replaces when a status code is given.
     */
    SERVICE("暂时无法检查更新，请稍后重试。")
}
