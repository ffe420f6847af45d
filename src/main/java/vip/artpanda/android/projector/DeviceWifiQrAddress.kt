/*
 * Extracts a control address from a scanned QR code, rejecting one fixed address as null.
 */
package vip.artpanda.android.projector

internal object DeviceWifiQrAddress {
    const val WRONG_CODE = "请扫描设备的 Wi-Fi 网页二维码，不是热点联网二维码。"

    fun parse(raw: String): String? = HotspotQrCode.controlAddress(raw)
        ?.takeUnless { it == "192.168.68.1" }
}
