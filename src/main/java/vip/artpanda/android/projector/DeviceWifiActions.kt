/*
 * Groups device Wi-Fi callbacks into one value; select alone receives a DeviceWifiNetwork.
 */
package vip.artpanda.android.projector

data class DeviceWifiActions(
    val close: () -> Unit,
    val refresh: () -> Unit,
    val select: (DeviceWifiNetwork) -> Unit,
    val switchDevice: () -> Unit,
    val reconnect: () -> Unit,
    val bluetooth: () -> Unit,
    val scan: () -> Unit,
    val verify: () -> Unit,
)
