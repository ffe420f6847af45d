/*
 * Search carries no data, while Choose carries an SSID and an optional QR code.
 */
package vip.artpanda.android.projector

internal sealed interface HotspotAction {
    data object Search : HotspotAction

    class Choose(
        val ssid: String,
        val code: HotspotQrCode? = null,
    ) : HotspotAction
}
