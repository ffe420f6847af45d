/*
 * Chosen projection route: a session and name with either a Wi-Fi record or a Bluetooth context.
 */
package vip.artpanda.android.projector

data class ProjectorHomeProjection(
    val accountSession: String,
    val name: String,
    val wifi: WifiDeviceRecord? = null,
    val bluetooth: PowerContext? = null,
)
