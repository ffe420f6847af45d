/*
 * The transports a draft can name, each with a wire string and a display title.
 */
package vip.artpanda.android.projection

enum class ProjectionDraftTransport(val wire: String, val title: String) {
    WIFI("wifi", "Wi-Fi"),
    BLUETOOTH("bluetooth", "蓝牙"),
}
