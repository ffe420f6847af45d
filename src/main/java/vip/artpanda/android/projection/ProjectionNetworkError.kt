/*
 * User-facing titles and descriptions, in Chinese, for each way the phone-to-projector network
 * check can fail.
 */
package vip.artpanda.android.projection

enum class ProjectionNetworkError(val title: String, val description: String) {
    PHONE_WIFI(
        "手机未连接 Wi-Fi",
        "请先将手机连接到投影仪所在的 Wi-Fi，再开始投图。",
    ),
    DEVICE_WIFI(
        "投影仪未连接 Wi-Fi",
        "请先在设备设置中为投影仪连接 Wi-Fi，再开始投图。",
    ),
    DIFFERENT_NETWORK(
        "手机与投影仪未在同一网络",
        "请将手机和投影仪连接到同一局域网，再开始投图。",
    ),
    /**
     * This covers the case where reachability can't be confirmed, and its text also mentions
     * power, the shared network and router device isolation.
     */
    UNCONFIRMED(
        "无法确认同一网络",
        "当前 Wi-Fi 无法连接到所选投影仪，请确认设备已开机、手机与设备处于同一网络，且路由器未开启设备隔离。",
    ),
}
