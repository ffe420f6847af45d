package vip.artpanda.android.projector

/** Power readback of a device: readiness, router state and the SSID the device reports. */
data class LanPowerReadback(
    val record: WifiDeviceRecord,
    val ready: Boolean,
    val routerOnline: Boolean,
    val reportedSsid: String?,
) {
    /**
     * Null unless the router is online; then the reported SSID, even null, becomes verified.
     */
    val verifiedRouterRecord: WifiDeviceRecord?
        get() = if (routerOnline) record.copy(routerSsid = reportedSsid) else null
}
