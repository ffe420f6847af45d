/*
 * Pairs a Wi-Fi observation with its network route; deviceId defaults to the route's id.
 */
package vip.artpanda.android.projector

data class ConnectedWifiReadback(
    val observation: ConnectedWifiObservation = ConnectedWifiObservation(),
    val route: ProjectorNetworkConnection? = null,
    val deviceId: String? = route?.deviceId
)
