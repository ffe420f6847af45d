package vip.artpanda.android.projector

data class PhoneWifiState(
    val ssid: String = "",
    val loading: Boolean = false,
    val access: PhoneWifiAccess = PhoneWifiAccess.READY
) {
    /**
     * Loading text takes precedence; an empty SSID falls back to access.title.
     */
    val title: String
        get() = if (loading) "正在检测…" else ssid.ifEmpty { access.title }

    // The SSID is left out of the string form
    override fun toString(): String = "PhoneWifiState(loading=$loading, access=$access)"
}
