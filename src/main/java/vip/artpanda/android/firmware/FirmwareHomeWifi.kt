/*
 * Remembers which Wi-Fi the phone was on before it switches to a projector network, and waits for
 * the phone to get back onto a network afterwards. The SSID is saved in private shared
 * preferences, under the session string as the key. rememberBeforeSwitch saves the SSID once, and
 * restore waits for it and then clears the entry. Every wait goes through awaitNetwork: it
 * registers a callback, lets inspectNetwork push the first matching network into a conflated
 * channel, and unregisters before returning. networkChanges is separate and signals any
 * connectivity change.
 */
package vip.artpanda.android.firmware

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate

import vip.artpanda.android.projector.PhoneWifiName
import vip.artpanda.android.projector.PhoneWifiPlatform

class FirmwareHomeWifi(context: Context, private val session: String, private val phone: PhoneWifiPlatform) {
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    private val wifi = context.getSystemService(WifiManager::class.java)
    private val preferences: SharedPreferences = context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)
    /**
     * Each collector registers its own callback. conflate collapses a burst of events into one
     * pending signal. Without a ConnectivityManager, collection fails with
     * FirmwareHomeUnavailable(null).
     */
    val networkChanges: Flow<Unit> = callbackFlow {
        val manager = connectivity ?: throw FirmwareHomeUnavailable(null)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { trySend(Unit) }
            override fun onLost(network: Network) { trySend(Unit) }
            override fun onLinkPropertiesChanged(network: Network, properties: LinkProperties) { trySend(Unit) }
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) { trySend(Unit) }
        }
        // Observe every network, VPNs included.
        manager.registerNetworkCallback(
            NetworkRequest.Builder()
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build(),
            callback,
        )
        // This first signal lets a collector check the state at once, without waiting for a
        // network event.
        trySend(Unit)
        // Keeps the flow open until the collector cancels, then removes the callback.
        awaitClose { manager.unregisterNetworkCallback(callback) }
    }.conflate()

    /**
     * Returns null when nothing has been saved for this session.
     */
    fun getPendingSsid(): String? = preferences.getString(session, null)

    suspend fun rememberBeforeSwitch(projectorSsid: String?) {
        // A value that is already saved is kept, so a repeat call in the same session cannot
        // overwrite the home SSID with the projector's.
        if (getPendingSsid() != null) return
        // This is null both when the read takes over 3 s and when the phone reports no SSID.
        val current = withTimeoutOrNull(3_000) {
            phone.currentSsid()
        }
        // If the phone is already on the projector network, or both values are null, there is
        // nothing to save.
        if (current == projectorSsid) return
        if (current == null) {
            // A null answer counts as connected, so only a definite "not connected" returns
            // without a failure.
            if (phone.isWifiConnected() != false) {
                hotspotFailure("无法读取当前 Wi-Fi 名称，请检查定位和附近设备权限后重试。")
            }
            return
        }
        withContext(Dispatchers.IO) {
            // commit() writes synchronously and reports success, which is why it runs on the IO
            // dispatcher.
            val stored = preferences.edit().putString(session, current).commit()
            if (!stored) hotspotFailure("无法保存当前 Wi-Fi 名称，请重试。")
        }
    }
    suspend fun restore(ssid: String?) {
        // If the network does not appear within 15 s, awaitNetwork throws and the saved entry
        // stays.
        awaitNetwork(ssid, requireInternet = false, timeoutMs = 15_000)
        withContext(Dispatchers.IO) {
            // The entry is removed only if it still equals ssid: with "Home" stored,
            // restore("Home") clears it and restore("Other") leaves it.
            if (getPendingSsid() == ssid &&
                !preferences.edit().remove(session).commit()
            ) {
                hotspotFailure("无法保存网络恢复状态，请重试。")
            }
        }
    }

    /**
     * If a cellular network is active and exactly one validated Wi-Fi exists, the Wi-Fi wins. If
     * there are two Wi-Fi networks and neither is active, the active network is used only if it is
     * validated; otherwise the result is null.
     */
    fun internetNetwork(): Network? {
        val manager = connectivity ?: return null
        val active = manager.activeNetwork
        val candidates = manager.allNetworks.filter { network ->
            validatedCapabilities(manager, network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
        return when {
            active != null && active in candidates -> active
            candidates.size == 1 -> candidates.single()
            active != null &&
                validatedCapabilities(manager, active) != null -> active
            else -> null
        }
    }

    private fun validatedCapabilities(
        manager: ConnectivityManager,
        network: Network,
    ): NetworkCapabilities? {
        // Returns the capabilities only when both INTERNET and VALIDATED are present.
        val capabilities = manager.getNetworkCapabilities(network) ?: return null
        return capabilities.takeIf {
            it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
    }

    /**
     * Without an SSID, a validated network that is already up is used; otherwise the call waits up
     * to 35 s on the default network. With an SSID, it waits for that Wi-Fi with validated
     * internet.
     */
    suspend fun forDownload(ssid: String?): Network =
        if (ssid == null) internetNetwork() ?: awaitNetwork(null, requireInternet = true)
        else awaitNetwork(ssid, requireInternet = true)

    /**
     * Has no timeout, so it suspends until the network appears or the caller cancels.
     */
    suspend fun waitForReturn(ssid: String?) { awaitNetwork(ssid, observeOnly = true) }

    private suspend fun awaitNetwork(
        ssid: String?,
        requireInternet: Boolean = false,
        observeOnly: Boolean = false,
        timeoutMs: Long = 35_000,
    ): Network {
        val manager = connectivity ?: throw FirmwareHomeUnavailable(ssid)
        // A conflated channel keeps only the latest network, so trySend from the callback never
        // blocks.
        val updates = Channel<Network>(Channel.CONFLATED)
        // From API 31 the SSID is only reported when location info is requested.
        val callback = if (Build.VERSION.SDK_INT >= 31) {
            object : ConnectivityManager.NetworkCallback(ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO) {
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    inspectNetwork(requireInternet, ssid, updates, network, caps)
                }
            }
        } else {
            object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    inspectNetwork(requireInternet, ssid, updates, network, caps)
                }
            }
        }
        var registered = false
        return try {
            // With a null ssid, any default network is accepted.
            if (ssid == null) manager.registerDefaultNetworkCallback(callback)
            else {
                val request = NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
                // requestNetwork asks the system to bring up a matching network;
                // registerNetworkCallback only watches.
                if (observeOnly) manager.registerNetworkCallback(request, callback) else manager.requestNetwork(request, callback)
            }
            registered = true
            if (observeOnly) updates.receive() else withTimeoutOrNull(timeoutMs) { updates.receive() }
        } finally {
            // The flag skips unregistering when registration itself threw. runCatching stops an
            // unregister error from hiding the result.
            if (registered) runCatching { manager.unregisterNetworkCallback(callback) }
            // Closing the channel makes later callback sends fail quietly.
            updates.close()
        } ?: throw FirmwareHomeUnavailable(ssid)
    }

    @Suppress("DEPRECATION")
    private fun inspectNetwork(
        requireInternet: Boolean,
        ssid: String?,
        updates: Channel<Network>,
        network: Network,
        caps: NetworkCapabilities,
    ) {
        if (requireInternet && (
                !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
                    !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                )
        ) return
        if (ssid != null) {
            if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return
            // Below API 29 the SSID comes from the current WifiManager connection, which may not
            // be the network in this callback.
            val networkSsid = if (Build.VERSION.SDK_INT >= 29) {
                (caps.transportInfo as? WifiInfo)?.ssid
            } else {
                wifi?.connectionInfo?.ssid
            }
            // The raw SSID goes through PhoneWifiName.decode before it is compared with the
            // target.
            if (PhoneWifiName.decode(networkSsid) != ssid) return
        }
        updates.trySend(network)
    }

    private companion object {
        /**
         * One entry is kept per session key.
         */
        const val PreferencesName = "firmware_wifi_return"
    }
}
