/*
 * Decides whether typed or scanned Wi-Fi details are usable, returning a user-facing error message
 * or null when they are accepted. On the R4 route, the form is checked by WifiApiProtocol and a
 * scanned network by its selectable flag. Otherwise, local ProjectorProtocol checks run in order
 * and the first failure is reported.
 */
package vip.artpanda.android.projector

object WifiOnboardingPolicy {
    /** R4 路线交由 WifiApiProtocol 校验并返回其错误信息；其他路线使用本地前置校验。 */
    fun formError(ssid: String, password: String, security: Int, r4Route: Boolean): String? {
        if (r4Route) return runCatching { WifiApiProtocol.validate(ssid, password, security) }
            .exceptionOrNull()?.message
        return when {
            ssid.isEmpty() -> "请输入网络名称。"
            !ProjectorProtocol.validSsid(ssid) -> "网络名称不能超过 32 字节。"
            password.isEmpty() -> "请输入此网络的密码。"
            !ProjectorProtocol.validWifiPassword(password) -> "密码需为 8–63 字节，或 64 位十六进制密钥。"
            else -> null
        }
    }

    fun networkReason(network: ScannedWifiNetwork, r4Route: Boolean): String? = when {
        r4Route -> if (network.selectable) null else "此网络的名称、频段或安全类型暂不受设备支持。"
        network.ssid.let { it == null || !ProjectorProtocol.validSsid(it) } -> "无法识别此网络名称，请在“其他网络”中填写。"
        network.channel !in 1..14 -> "请选择设备支持的 2.4GHz 网络。"
        network.security !in 1..3 -> if (network.security == 0) "当前配网协议尚未支持无密码网络，请选择加密网络。"
        else "暂不支持此网络的加密方式，请选择其他网络。"
        else -> null
    }

    fun signalLevel(rssi: Int): Float? = when {
        rssi == -128 -> null
        // For example, -70 passes the -80 bound and returns .5f; anything above -50 gives full
        // strength.
        rssi <= -80 -> .25f; rssi <= -65 -> .5f; rssi <= -50 -> .75f; else -> 1f
    }
}
