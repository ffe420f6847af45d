package vip.artpanda.android.firmware

/** The phone has not returned to its home network; the message names the saved Wi-Fi when it is known. */
internal class FirmwareHomeUnavailable(
    val ssid: String?
) : Exception(
    ssid?.let { savedSsid ->
        "请确认手机已返回 Wi-Fi「$savedSsid」，然后重试。"
    } ?: "请确认手机已恢复互联网连接，然后重试。"
)
