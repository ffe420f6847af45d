/*
 * Picks the Wi-Fi network whose routes best cover a projector address and returns that network's
 * socket factory, so sockets bind to that network instead of the default route. forAddress checks
 * the address, keeps non-VPN Wi-Fi networks that have a route containing it, and scores each by
 * its longest matching prefix. Ties are broken by preferredNetwork, then by a single remaining
 * match, then by the active network; every failure throws LanException.
 */
package vip.artpanda.android.projector

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import javax.net.SocketFactory

internal class AndroidLanSockets(
    context: Context,
    private val preferredNetwork: () -> Network? = { null },
) {
    private val connectivity =
        context.applicationContext.getSystemService(ConnectivityManager::class.java)

    fun forAddress(address: String): SocketFactory {
        if (!ProjectorLanAddress.valid(address)) {
            throw LanException(LanError.INVALID_ADDRESS)
        }
        val manager = connectivity ?: throw LanException(LanError.ROUTE_UNAVAILABLE)
        val candidates = manager.allNetworks.mapNotNull { network ->
            val capabilities = manager.getNetworkCapabilities(network) ?: return@mapNotNull null
            if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            ) {
                return@mapNotNull null
            }

            val properties = manager.getLinkProperties(network)
            // A network's score is its longest prefix among routes whose subnet contains the
            // address: if both a /16 and a /24 route match, the score is 24, and a network with no
            // matching route is dropped.
            val prefix = properties?.routes.orEmpty()
                .mapNotNull { route ->
                    val destination = route.destination
                    val routeAddress = destination.address.address
                    val prefixLength = destination.prefixLength
                        .takeIf { ProjectorLanAddress.inSubnet(address, routeAddress, it) }
                    prefixLength
                }
                .maxOrNull()

            prefix?.let { network to it }
        }

        // Only networks at the top score survive, so a /24 match beats another network's /16 match
        // for the same address.
        val bestPrefix = candidates.maxOfOrNull { it.second }
            ?: throw LanException(LanError.ROUTE_UNAVAILABLE)
        val best = candidates
            .filter { it.second == bestPrefix }
            .map { it.first }
        // The caller's preferred network counts only if it is among the best; the active network
        // is tried last, so an ambiguous tie with neither preferred nor active network fails.
        val selected = preferredNetwork()
            ?.takeIf(best::contains)
            ?: best.singleOrNull()
            ?: manager.activeNetwork?.takeIf(best::contains)
            ?: throw LanException(LanError.ROUTE_UNAVAILABLE)

        return selected.socketFactory
    }
}
