/*
 * Enumerates outcomes of checking hotspot access, each carrying the message shown to the user.
 */
package vip.artpanda.android.projector

enum class HotspotAccess(val message: String) {
    READY(""),
    PERMISSION_REQUIRED("请允许附近设备和位置权限后重试。"),
    LOCATION_OFF("请在手机设置中开启定位服务后重试。"),
    WIFI_OFF("请在手机设置中开启 Wi-Fi 后重试。"),
    SYSTEM_SETTINGS("此系统请在系统 Wi-Fi 中连接投影仪热点，返回后检查当前连接。"),
    UNSUPPORTED("此设备无法使用 Wi-Fi，可以使用蓝牙连接。"),
}
