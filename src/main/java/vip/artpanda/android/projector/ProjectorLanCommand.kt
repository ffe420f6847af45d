/*
 * Commands for the LAN protocol, each with its wire string, a timeout and an optional nativeMode
 * that is null except for both QR commands.
 */
package vip.artpanda.android.projector

enum class ProjectorLanCommand(
    val wire: String,
    val timeoutMs: Long,
    val nativeMode: Long?
) {
    SHUTDOWN("shutdown", 8_000L, null),
    HOTSPOT_QR("qr_hotspot_join", 5_000L, 1L),
    WIFI_QR("qr_wifi_join", 5_000L, 4L),
    PROJECTION_WALL("side_mode_wall", 5_000L, null),
    PROJECTION_TABLE("side_mode_table", 5_000L, null);

    companion object {
        /**
         * Only the exact hotspot string selects HOTSPOT_QR; any other address, valid or not,
         * yields WIFI_QR.
         */
        fun qrFor(address: String): ProjectorLanCommand =
            if (address == ProjectorLanAddress.HOTSPOT) HOTSPOT_QR else WIFI_QR
    }
}
