// Stand-in for the phone's own side of the projector jobs under Robolectric: location on, Wi-Fi on,
// the permissions these reads ask for, and the Wi-Fi network the phone is on (SSID, address, route),
// reported to network callbacks as a phone does, also to those registered before a join during a
// run. It also lets the phone join the projector's hotspot when the app requests it. Every socket
// of these networks stays on this machine: the projector's address on the network goes to the
// stand-in projector (server.py) on 127.0.0.1:port, loopback addresses pass, anything else is
// refused, so no address outside 127.0.0.0/8 is ever reached.
// Tests: @Config(shadows = [PhoneConnectivityShadow::class]) and
// PhoneNetworkStandIn(context, port).install().join("Artpanda-Home", "192.168.1.20").
package vip.artpanda.android.projector

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.net.RouteInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Handler
import android.os.Looper
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import javax.net.SocketFactory
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowLocationManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiManager

class PhoneNetworkStandIn(
    internal val context: Context,
    private val port: Int,
    private val hotspot: String = "YM-D4E5F6",
) {
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    private val shadow get() = Shadow.extract<ShadowConnectivityManager>(connectivity)
    private val joined = mutableMapOf<Network, Pair<NetworkCapabilities, LinkProperties>>()
    private val listening = mutableListOf<Triple<NetworkRequest, ConnectivityManager.NetworkCallback, Handler>>()

    fun install(): PhoneNetworkStandIn {
        Shadow.extract<ShadowLocationManager>(context.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        @Suppress("DEPRECATION")
        context.getSystemService(WifiManager::class.java)!!.isWifiEnabled = true
        Shadow.extract<ShadowApplication>(context.applicationContext as Application).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.NEARBY_WIFI_DEVICES,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
        )
        shadow.clearAllNetworks()
        current = this
        return this
    }

    /** The phone joins Wi-Fi [ssid], where the projector has [projector]; it becomes the active network. */
    fun join(ssid: String, projector: String): Network {
        val network = add(ConnectivityManager.TYPE_WIFI, ssid, projector, active = true)
        Shadow.extract<ShadowWifiManager>(context.getSystemService(WifiManager::class.java))
            .setConnectionInfo(joined.getValue(network).first.transportInfo as WifiInfo)
        // As on a phone, callbacks still registered from before the join hear of the network it brings.
        listening.removeAll { (_, callback) -> callback !in shadow.networkCallbacks }
        listening.filter { (request) -> request.canBeSatisfiedBy(joined.getValue(network).first) }
            .forEach { (_, callback, handler) -> tell(callback, handler, network) }
        return network
    }

    private fun add(netId: Int, ssid: String, projector: String, active: Boolean = false): Network {
        val network = ShadowNetwork.newInstance(netId)
        Shadow.extract<ShadowNetwork>(network).setSocketFactory(LoopbackSockets(projector, port))
        val info = WifiInfo.Builder().setSsid(ssid.toByteArray()).setNetworkId(netId).setRssi(-50).build()
        val capabilities = ShadowNetworkCapabilities.newInstance()
        Shadow.extract<ShadowNetworkCapabilities>(capabilities).apply {
            addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            listOf(
                NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, NetworkCapabilities.NET_CAPABILITY_TRUSTED,
                NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED,
            ).forEach { addCapability(it) }
            // The home Wi-Fi reaches the internet (validated, as a phone reports it); the hotspot does not.
            if (ssid != hotspot) {
                addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            }
            setTransportInfo(info)
        }
        val subnet = projector.substringBeforeLast('.')
        val phone = if (projector.endsWith(".33")) "$subnet.34" else "$subnet.33"
        val properties = LinkProperties().apply {
            interfaceName = "wlan0"
            addLinkAddress(LinkAddress("$phone/24"))
            addRoute(RouteInfo(IpPrefix("$subnet.0/24"), null, "wlan0"))
        }
        val state = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        // Robolectric files a fresh Network under the active type, so this one is added after it.
        if (active) shadow.setActiveNetworkInfo(state)
        shadow.addNetwork(network, state)
        shadow.setNetworkCapabilities(network, capabilities)
        shadow.setLinkProperties(network, properties)
        joined[network] = capabilities to properties
        return network
    }

    /** A request with a Wi-Fi specifier is a join; any other callback hears of the networks it matches, as on a phone. */
    internal fun registered(request: NetworkRequest, callback: ConnectivityManager.NetworkCallback, handler: Handler?) {
        val target = handler ?: Handler(Looper.getMainLooper())
        val specifier = request.networkSpecifier
        val networks = if (specifier is WifiNetworkSpecifier) {
            val passphrase = specifier.wifiConfiguration.preSharedKey
            if (!specifier.ssidPatternMatcher.match(hotspot) || passphrase != null && passphrase != "\"$HOTSPOT_PASSPHRASE\"") {
                target.post { callback.onUnavailable() }
                return
            }
            listOf(add(HOTSPOT_NET_ID, hotspot, HOTSPOT_ADDRESS))
        } else {
            listening += Triple(request, callback, target)
            joined.keys.filter { request.canBeSatisfiedBy(joined.getValue(it).first) }
        }
        networks.forEach { tell(callback, target, it) }
    }

    private fun tell(callback: ConnectivityManager.NetworkCallback, handler: Handler, network: Network) {
        val (capabilities, properties) = joined.getValue(network)
        handler.post {
            callback.onAvailable(network)
            callback.onCapabilitiesChanged(network, capabilities)
            callback.onLinkPropertiesChanged(network, properties)
        }
    }

    companion object {
        const val HOTSPOT_ADDRESS = "192.168.68.1"
        const val HOTSPOT_PASSPHRASE = "12345678"
        private const val HOTSPOT_NET_ID = 68
        internal var current: PhoneNetworkStandIn? = null
    }
}

/** Sockets of a stand-in network: the projector's address there is the stand-in projector on loopback. */
private class LoopbackSockets(private val projector: String, private val standIn: Int) : SocketFactory() {
    override fun createSocket(): Socket = object : Socket() {
        override fun connect(endpoint: SocketAddress, timeout: Int) {
            val target = endpoint as InetSocketAddress
            val address = target.address
            super.connect(
                when {
                    address != null && address.isLoopbackAddress -> target
                    address?.hostAddress == projector && target.port == 80 -> InetSocketAddress(InetAddress.getLoopbackAddress(), standIn)
                    else -> throw ConnectException("nothing answers at ${target.hostString}:${target.port} on this network")
                },
                timeout,
            )
        }
    }

    override fun createSocket(host: String, port: Int): Socket = connected(InetSocketAddress(host, port))
    override fun createSocket(host: String, port: Int, local: InetAddress?, localPort: Int): Socket = connected(InetSocketAddress(host, port))
    override fun createSocket(host: InetAddress, port: Int): Socket = connected(InetSocketAddress(host, port))
    override fun createSocket(host: InetAddress, port: Int, local: InetAddress?, localPort: Int): Socket = connected(InetSocketAddress(host, port))
    private fun connected(target: InetSocketAddress) = createSocket().apply { connect(target) }
}

/** Robolectric keeps network callbacks without calling them; this one tells them of the stand-in networks. */
@Implements(ConnectivityManager::class)
class PhoneConnectivityShadow : ShadowConnectivityManager() {
    @Implementation
    override fun registerNetworkCallback(request: NetworkRequest, callback: ConnectivityManager.NetworkCallback, handler: Handler?) {
        super.registerNetworkCallback(request, callback, handler)
        PhoneNetworkStandIn.current
            ?.takeIf { it.context.applicationContext === RuntimeEnvironment.getApplication() }
            ?.registered(request, callback, handler)
    }
}
