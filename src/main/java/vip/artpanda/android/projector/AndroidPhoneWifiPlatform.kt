/*
 * Answers the phone-side Wi-Fi questions: whether any non-VPN Wi-Fi network is up, whether
 * location settings and permissions allow reading the network name, and what that name is.
 * currentSsid first calls access and gives up unless it returns READY. Below Android S it reads
 * the name from WifiManager connection info. From S on it listens for a capabilities update on the
 * active Wi-Fi network and suspends until that network reports its WifiInfo or is lost, always
 * unregistering the listener afterwards.
 */
package vip.artpanda.android.projector

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import kotlinx.coroutines.CompletableDeferred

internal class AndroidPhoneWifiPlatform(
    context: Context,
) : PhoneWifiPlatform {
    private val app = context.applicationContext
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)

    @Suppress("DEPRECATION")
    private val wifi = app.getSystemService(WifiManager::class.java)

    /**
     * Null means unknown: no ConnectivityManager, or the lookup threw; false only when networks
     * were listed and none is plain Wi-Fi.
     */
    override fun isWifiConnected(): Boolean? = runCatching {
        connectivity?.allNetworks?.any { network ->
            connectivity.getNetworkCapabilities(network)?.let { capabilities ->
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                    !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            } == true
        }
    }.getOrNull()

    /**
     * Location being off is checked before permissions, so it wins even when permissions are
     * granted; holding only coarse location yields PRECISE_REQUIRED rather than READY.
     */
    override fun access(): PhoneWifiAccess {
        val location = app.getSystemService(LocationManager::class.java)
        if (location == null || !LocationManagerCompat.isLocationEnabled(location)) {
            return PhoneWifiAccess.LOCATION_OFF
        }
        return when {
            ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED -> PhoneWifiAccess.READY

            ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED -> PhoneWifiAccess.PRECISE_REQUIRED

            else -> PhoneWifiAccess.PERMISSION_REQUIRED
        }
    }

    override suspend fun currentSsid(): String? {
        if (access() != PhoneWifiAccess.READY) {
            return null
        }
        if (connectivity == null || wifi == null || !wifi.isWifiEnabled) {
            return null
        }
        // Before Android S the deprecated connection info still carries the SSID, so no callback
        // is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            @Suppress("DEPRECATION")
            return PhoneWifiName.decode(wifi.connectionInfo?.ssid)
        }

        // Without an active Wi-Fi network, fall back to the connection info.
        val active = connectivity.activeNetwork
            ?.takeIf { network ->
                connectivity.getNetworkCapabilities(network)?.let { capabilities ->
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                        !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                } == true
            }
            ?: return PhoneWifiName.decode(wifi.connectionInfo?.ssid)
        val complete = CompletableDeferred<String?>()
        // FLAG_INCLUDE_LOCATION_INFO asks for the WifiInfo delivered in capabilities to include
        // location-sensitive fields such as the SSID instead of redacted values.
        val callback = object : ConnectivityManager.NetworkCallback(
            ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO,
        ) {
            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities,
            ) {
                // Updates for any other matching network are ignored; only the network chosen
                // above may finish the wait.
                if (network != active || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return
                }
                val transport = capabilities.transportInfo as? WifiInfo ?: return
                complete.complete(PhoneWifiName.decode(transport.ssid))
            }

            // If the network drops before reporting its WifiInfo, the wait ends with null instead
            // of hanging.
            override fun onLost(network: Network) {
                if (network == active) {
                    complete.complete(null)
                }
            }
        }
        // Removing the internet capability lets Wi-Fi networks without internet access, such as a
        // projector's own network, still match the request.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        // The flag keeps the finally block from unregistering a callback whose registration threw;
        // the finally also runs when the awaiting coroutine is cancelled.
        var registered = false
        return try {
            connectivity.registerNetworkCallback(request, callback)
            registered = true
            complete.await()
        } finally {
            if (registered) {
                runCatching { connectivity?.unregisterNetworkCallback(callback) }
            }
        }
    }
}
