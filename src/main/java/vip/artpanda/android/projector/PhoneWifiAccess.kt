/*
 * Lists the Wi-Fi read outcomes, each with a display title string.
 */
package vip.artpanda.android.projector

enum class PhoneWifiAccess(
    val title: String,
) {
    READY("无法读取当前网络"),
    LOCATION_OFF("定位服务未开启"),
    PERMISSION_REQUIRED("定位权限未允许"),
    PRECISE_REQUIRED("需要精确位置"),
}
