/*
 * Joins a projector's Wi-Fi hotspot through Android's network-request API and reports which SSID
 * the phone is on. connect hops to the main thread, tears down earlier sessions, claims route
 * ownership and registers a NetworkCallback, then suspends on the new Session's deferred until a
 * callback completes it. Callbacks move a Session from pending to associated, publish its Network
 * to the route owner and emit a signal on changes. dispose is the shared teardown path: it
 * unregisters the callback, clears routes and cancels an unfinished result. cancelPending and
 * release run their work on the main looper, where connect, currentSsid and the callbacks also
 * run.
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
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PatternMatcher

import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

internal class AndroidHotspotPlatform(
    context: Context,
    private val routes: HotspotResourceOwner<Network>,
) : HotspotPlatform {
    private val app = context.applicationContext
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)
    private val wifi = app.getSystemService(WifiManager::class.java)
    private val phone = AndroidPhoneWifiPlatform(app)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Random per instance, so route ownership claimed here is told apart from any other holder of
     * the same routes object.
     */
    private val owner = UUID.randomUUID().toString()
    /**
     * tryEmit never suspends; up to 8 undelivered signals are buffered and further ones are
     * dropped.
     */
    private val events = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    override val changes: SharedFlow<Unit> = events.asSharedFlow()

    /**
     * pending awaits onAvailable and associated is the joined session; connect disposes both
     * before starting a new one, so each holds at most one session.
     */
    private var pending: Session? = null
    private var associated: Session? = null
    private var released = false

    private class Session {
        lateinit var callback: ConnectivityManager.NetworkCallback
        val result = CompletableDeferred<HotspotJoinResult>()
        /**
         * Cleared by dispose, so a callback that arrives later sees a stale session and the
         * callback is never unregistered twice.
         */
        var registered = false
        var network: Network? = null
        var ssid: String? = null
    }

    private fun granted(permission: String): Boolean = ContextCompat.checkSelfPermission(app, permission) == PackageManager.PERMISSION_GRANTED

    override fun access(): HotspotAccess {
        val location = app.getSystemService(LocationManager::class.java)
        return HotspotNativePolicy.access(
            api = Build.VERSION.SDK_INT,
            hasWifi = connectivity != null && wifi != null,
            wifiEnabled = wifi?.isWifiEnabled == true,
            fine = granted(Manifest.permission.ACCESS_FINE_LOCATION),
            nearby = Build.VERSION.SDK_INT < 33 || granted(Manifest.permission.NEARBY_WIFI_DEVICES),
            location = location?.let(LocationManagerCompat::isLocationEnabled) == true
        )
    }

    override suspend fun connect(request: HotspotJoinRequest): HotspotJoinResult = withContext(Dispatchers.Main.immediate) {
        check(!released)
        // The settings path still drops the current join and route ownership, so traffic does not
        // stay on the old hotspot.
        if (HotspotNativePolicy.needsSettings(Build.VERSION.SDK_INT, request)) {
            dispose(pending)
            dispose(associated)
            routes.clear(owner)
            return@withContext HotspotJoinResult.SETTINGS_REQUIRED
        }
        check(access() == HotspotAccess.READY)
        // WifiNetworkSpecifier needs API 29, so older releases fall back to system settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return@withContext HotspotJoinResult.SETTINGS_REQUIRED
        val manager = connectivity ?: error("Wi-Fi unavailable")
        dispose(pending)
        dispose(associated)
        routes.claim(owner)
        val session = Session()
        session.callback = callback(session)
        pending = session
        try {
            // Set before requestNetwork, so if the call throws, dispose in the catch still tries
            // to unregister.
            session.registered = true
            manager.requestNetwork(networkRequest(request), session.callback, handler)
            session.result.await()
        } catch (error: CancellationException) {
            // Cancelled after onAvailable, the session is already associated rather than pending,
            // so the joined network is kept.
            if (pending === session) dispose(session)
            throw error
        } catch (error: Exception) {
            dispose(session)
            throw IllegalStateException("Unable to request projector Wi-Fi", error)
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    internal fun networkRequest(request: HotspotJoinRequest): NetworkRequest {
        val specifier = WifiNetworkSpecifier.Builder().apply {
            // With no SSID given, matches names beginning with "YM", then '-' or '_', then at
            // least one more character.
            if (request.ssid == null) setSsidPattern(PatternMatcher("YM[-_].+", PatternMatcher.PATTERN_ADVANCED_GLOB))
            else setSsid(request.ssid)
            // A secured request without a passphrase throws here; connect wraps that as
            // IllegalStateException.
            if (!request.isOpen) setWpa2Passphrase(checkNotNull(request.passphrase))
        }.build()
        return NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()
    }

    private fun callback(session: Session): ConnectivityManager.NetworkCallback {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31 this flag is needed for transportInfo in onCapabilitiesChanged to carry
            // the SSID instead of a redacted value.
            object : ConnectivityManager.NetworkCallback(ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO) {
                override fun onAvailable(network: Network) = available(session, network)
                override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = capabilities(session, network, capabilities)
                override fun onLost(network: Network) = lost(session, network)
                override fun onUnavailable() = unavailable(session)
            }
        } else {
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = available(session, network)
                override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = capabilities(session, network, capabilities)
                override fun onLost(network: Network) = lost(session, network)
                override fun onUnavailable() = unavailable(session)
            }
        }
    }

    private fun available(session: Session, network: Network) {
        // A callback for a session that was disposed, replaced or released, or arriving after
        // ownership was lost, is torn down instead of being promoted.
        if (!session.registered || pending !== session || released || !routes.owns(owner)) {
            dispose(session)
            return
        }
        pending = null
        associated = session
        session.network = network
        routes.set(owner, network)
        session.result.complete(HotspotJoinResult.AVAILABLE)
        events.tryEmit(Unit)
    }

    private fun capabilities(session: Session, network: Network, capabilities: NetworkCapabilities) {
        // Only the associated session's own network updates the cached SSID; VPN-over-Wi-Fi
        // capabilities yield null.
        if (associated !== session || session.network != network || !session.registered || !routes.owns(owner)) return
        session.ssid = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ->
                PhoneWifiName.decode((capabilities.transportInfo as? WifiInfo)?.ssid)
            else -> null
        }
        events.tryEmit(Unit)
    }

    private fun lost(session: Session, network: Network) {
        // A pending session has no network yet, so losses reported before onAvailable are ignored.
        if (session.network != network) return
        dispose(session)
        events.tryEmit(Unit)
    }

    private fun unavailable(session: Session) {
        // Only a still-pending session resolves as CANCELLED; onUnavailable for an associated
        // session is ignored.
        if (pending === session && session.registered) {
            session.result.complete(HotspotJoinResult.CANCELLED)
            dispose(session)
            events.tryEmit(Unit)
        }
    }

    override suspend fun currentSsid(): String? = withContext(Dispatchers.Main.immediate) {
        // SYSTEM_SETTINGS still counts here, so an SSID can be reported while connect would
        // require settings.
        if (released || access() !in setOf(HotspotAccess.READY, HotspotAccess.SYSTEM_SETTINGS)) return@withContext null
        associated?.let { session ->
            if (!routes.owns(owner)) return@withContext null
            val network = session.network ?: return@withContext null
            val capabilities = connectivity?.getNetworkCapabilities(network) ?: return@withContext null
            if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return@withContext null
            // From API 31 this returns the SSID captured by the flagged callback, even when it is
            // null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return@withContext session.ssid
            // On API 29–30 the SSID is read directly; if decoding yields null, control falls
            // through to the phone lookup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                PhoneWifiName.decode((capabilities.transportInfo as? WifiInfo)?.ssid)?.let { return@withContext it }
            }
        }
        // Reached when there is no associated session, below API 29, or when the API 29–30 decode
        // found nothing.
        phone.currentSsid()
    }

    /**
     * Safe to call twice: the second call finds the session unregistered, detached and completed.
     */
    private fun dispose(session: Session?) {
        if (session == null) return
        if (session.registered) {
            session.registered = false
            // Errors from unregistering are swallowed so that the rest of the teardown still runs.
            runCatching { connectivity?.unregisterNetworkCallback(session.callback) }
        }
        if (pending === session) pending = null
        if (associated === session) {
            associated = null
            // Only the associated session had published a network, so only its disposal resets the
            // route.
            routes.set(owner, null)
        }
        session.network = null
        session.ssid = null
        // Cancelling the deferred makes a suspended connect throw CancellationException.
        if (!session.result.isCompleted) session.result.cancel()
    }

    private fun onMain(action: () -> Unit) {
        // Runs at once when already on the main looper, otherwise posts, so the action may run
        // after the caller returns.
        if (Looper.myLooper() == handler.looper) action() else handler.post(action)
    }

    override fun cancelPending() = onMain { dispose(pending) }

    override fun release() {
        onMain {
            // Set first so callbacks and connect calls arriving later see the released state.
            released = true
            dispose(pending)
            dispose(associated)
            routes.clear(owner)
            events.tryEmit(Unit)
        }
    }
}
