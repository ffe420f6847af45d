/*
 * Lists candidate projector addresses on the phone's current Wi-Fi subnet. current picks one
 * non-VPN Wi-Fi network, preferring the caller's choice, then the active network, then a sole
 * Wi-Fi network. It then takes that network's first IPv4 address that passes
 * ProjectorLanAddress.valid and hands it with its prefix length to
 * LanRoutePolicy.subnetCandidates. Any missing step returns an empty list.
 */
package vip.artpanda.android.projector

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.net.Inet4Address

internal class AndroidWifiCandidates(
    context: Context,
    private val preferred: () -> Network? = { null },
) {
    private val manager = context.applicationContext
        .getSystemService(ConnectivityManager::class.java)

    fun current(): List<String> {
        val manager = manager ?: return emptyList()
        val networks = manager.allNetworks.filter { network ->
            manager.getNetworkCapabilities(network)?.let { capabilities ->
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                    !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            } == true
        }
        // With two or more Wi-Fi networks and neither the preferred nor the active one among them,
        // no network is chosen and the result is empty.
        val network = preferred()?.takeIf(networks::contains)
            ?: manager.activeNetwork?.takeIf(networks::contains)
            ?: networks.singleOrNull()
            ?: return emptyList()
        val address = manager.getLinkProperties(network)?.linkAddresses.orEmpty()
            .firstOrNull { linked ->
                linked.address is Inet4Address &&
                    ProjectorLanAddress.valid(linked.address.hostAddress.orEmpty())
            } ?: return emptyList()
        return LanRoutePolicy.subnetCandidates(address.address.hostAddress.orEmpty(), address.prefixLength)
    }
}
