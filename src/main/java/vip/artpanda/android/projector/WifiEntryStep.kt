/*
 * Steps of the Wi-Fi entry flow, each with its screen title.
 */
package vip.artpanda.android.projector

enum class WifiEntryStep(val title: String) {
    NETWORKS("选择 Wi-Fi"),
    PASSWORD("输入密码"),
    OTHER("其他网络"),
}
