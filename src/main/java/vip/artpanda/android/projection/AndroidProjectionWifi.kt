/*
 * Picks a non-VPN Wi-Fi network and exposes its IPv4 subnets and a socket factory bound to it.
 * selected chooses the network, and snapshot records its handle and sorted subnets. current
 * returns that record, or null when no Wi-Fi exists. sockets selects the network again and
 * compares a fresh snapshot with one taken earlier, so a caller can capture current() and later
 * pass it to detect a network change. Failures surface as ProjectionNetworkException with an error
 * code.
 */
package vip.artpanda.android.projection

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.net.Inet4Address
import javax.net.SocketFactory

class AndroidProjectionWifi(context: Context, private val preferred: () -> Network? = { null }) {
    // getSystemService may return null here, so each later use throws UNCONFIRMED rather than
    // proceeding.
    private val connectivity = context.applicationContext.getSystemService(ConnectivityManager::class.java)
    private fun selected(): Network? {
        val value = connectivity ?: throw ProjectionNetworkException(ProjectionNetworkError.UNCONFIRMED)
        val networks = value.allNetworks.filter {
            val capabilities = value.getNetworkCapabilities(it)
            capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }
        // Null means no Wi-Fi network at all. When several exist and neither the preferred nor the
        // active network is among them, the chain below throws UNCONFIRMED instead of guessing.
        if (networks.isEmpty()) return null
        // Prefer the caller's network, then the active one, then the only Wi-Fi network.
        val chosen = preferred()?.takeIf { it in networks } ?: value.activeNetwork?.takeIf { it in networks }
            ?: networks.singleOrNull() ?: throw ProjectionNetworkException(ProjectionNetworkError.UNCONFIRMED)
        return chosen
    }
    private fun snapshot(network: Network): ProjectionWifiSnapshot {
        val value = connectivity ?: throw ProjectionNetworkException(ProjectionNetworkError.UNCONFIRMED)
        val properties = value.getLinkProperties(network) ?: throw ProjectionNetworkException(ProjectionNetworkError.UNCONFIRMED)
        val subnets = properties.linkAddresses.filter { it.address is Inet4Address }
            .map { ProjectionWifiSubnet(it.address.hostAddress.orEmpty(), it.prefixLength) }
            .sortedBy { "${it.address}/${it.prefix}" }
        return ProjectionWifiSnapshot(network.networkHandle.toString(), subnets)
    }
    // A SecurityException is turned into UNCONFIRMED only here; sockets lets it propagate
    // unchanged.
    fun current(): ProjectionWifiSnapshot? = try { selected()?.let(::snapshot) } catch (_: SecurityException) {
        throw ProjectionNetworkException(ProjectionNetworkError.UNCONFIRMED)
    }
    fun sockets(address: String) = sockets(address, null)
    fun sockets(address: String, expected: ProjectionWifiSnapshot?): SocketFactory {
        val network = selected() ?: throw ProjectionNetworkException(ProjectionNetworkError.PHONE_WIFI)
        val snapshot = snapshot(network)
        // A null expected skips the comparison, so the one-argument overload only checks the
        // address against the current snapshot's contains.
        if ((expected != null && snapshot != expected) || !snapshot.contains(address)) throw ProjectionNetworkException(ProjectionNetworkError.DIFFERENT_NETWORK)
        // Sockets from this factory go over the chosen Wi-Fi network rather than the system
        // default route.
        return network.socketFactory
    }
}
