/*
 * Recovers a saved projector's Wi-Fi route over its BLE link and then confirms that route over the
 * LAN. observe and probe read the projector's network status and device identity through BLE and
 * turn them into a ProjectorNetworkConnection. verify then checks that connection with LAN
 * identity and power reads. A route offered by offerFirmwareRoute is kept in shared state, so
 * observe can reuse it and verify can consume it. Every stage calls check(isCurrent) between
 * suspensions, so a superseded attempt unwinds as a cancellation.
 */
package vip.artpanda.android.projector

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * phoneWifiConnected may return null for unknown; only an explicit false blocks a LAN address in
 * verify.
 */
internal class SavedWifiRecovery(
    private val account: String,
    internal val elapsed: () -> Long,
    private val lan: ProjectorControlLan,
    private val phoneSsid: suspend () -> String?,
    private val mayProbe: suspend (WifiLiveConnection) -> Boolean,
    private val phoneWifiConnected: () -> Boolean?
) : SavedWifiRecoveryOperations {
    /**
     * Pairs an offered route with the peer it came from and a callback that re-tests whether the
     * phone still shares its network.
     */
    private data class FirmwareRoute(
        val peer: WifiLiveConnection,
        val route: ProjectorNetworkConnection,
        val onSameNetwork: () -> Boolean
    )

    private val exchange = LegacyWifiExchange(elapsed)
    /**
     * Set only by offerFirmwareRoute; observe clears it when it cannot be reused, and verify
     * clears it once it is used or fails.
     */
    private var firmwareRoute: FirmwareRoute? = null

    internal fun offerFirmwareRoute(
        peer: WifiLiveConnection,
        address: String,
        onSameNetwork: () -> Boolean
    ) {
        // The verified id wins over the saved one; with neither, nothing is offered. The route's
        // SSID is left empty, so verify skips its SSID comparison for it.
        val deviceId = peer.verifiedDeviceId ?: peer.savedDeviceId ?: return
        // An offer is dropped when the BLE link is down or the address is not accepted as a router
        // address.
        if (!peer.link.connected.value || !ConnectedWifiPolicy.routerAddress(address)) return
        firmwareRoute = FirmwareRoute(
            peer,
            ProjectorNetworkConnection(peer.device, "", address, deviceId),
            onSameNetwork
        )
    }

    /**
     * A stale attempt throws a plain CancellationException, so callers treat it like coroutine
     * cancellation. Activity is checked again after isCurrent because that call suspends.
     */
    internal suspend fun check(isCurrent: suspend () -> Boolean) {
        coroutineContext.ensureActive()
        if (!isCurrent()) throw CancellationException()
        coroutineContext.ensureActive()
    }

    // The read itself runs non-cancellable so a started BLE exchange is never torn down halfway.
    private suspend fun <T> readOnly(
        peer: WifiLiveConnection,
        isCurrent: suspend () -> Boolean,
        block: suspend (BleOperation) -> T
    ): T {
        // Permission is taken before entering the non-cancellable section; a refusal surfaces as
        // BUSY, not as a BLE error.
        check(isCurrent)
        if (!mayProbe(peer)) throw LanException(LanError.BUSY)
        check(isCurrent)
        return withContext(NonCancellable) {
            @Suppress("UNCHECKED_CAST")
            ReadOnlyTimed(peer, this@SavedWifiRecovery, isCurrent, block)(this) as T
        }.also { check(isCurrent) }
    }

    override suspend fun observe(
        plan: SavedReconnectPlan,
        peer: WifiLiveConnection,
        isCurrent: suspend () -> Boolean
    ): ConnectedWifiReadback {
        check(isCurrent)
        // Both observe and probe refuse a peer whose link is down or which the plan does not
        // accept for this account.
        if (!peer.link.connected.value ||
            !plan.accepts(peer.device.address, peer.device.name, account)
        ) {
            throw LanException(LanError.IDENTITY_MISMATCH)
        }
        if (!mayProbe(peer)) throw LanException(LanError.BUSY)
        check(isCurrent)
        // Reuse needs the same context, the same link instance, a matching device id, plan
        // approval and a live same-network check; it then skips every BLE read.
        val retainedRoute = firmwareRoute?.takeIf {
            it.peer.context == peer.context && it.peer.link === peer.link &&
                it.route.deviceId == (peer.verifiedDeviceId ?: peer.savedDeviceId) &&
                SavedWifiRecoveryPolicy.matchesIdentity(plan, it.route.deviceId) &&
                it.onSameNetwork()
        }
        if (retainedRoute != null) {
            return ConnectedWifiReadback(route = retainedRoute.route)
        }
        firmwareRoute = null
        // The first, non-refreshed read's result is discarded; only the refreshed status feeds the
        // observation. Either read may be null.
        observeApi(peer, isCurrent, refresh = false)
        val status = observeApi(peer, isCurrent, refresh = true)
        val observation = ConnectedWifiPolicy.from(status, elapsed())
        // TimeoutCancellationException is caught before CancellationException because it is a
        // subclass of it. Timeouts and other failures become a missing identity, but real
        // cancellation and BLE busy propagate.
        val identity = try {
            readOnly(peer, isCurrent) { operation ->
                exchange.request(operation, ProjectorProtocol.deviceInfoRequest(operation.nextSequence()), 3, isCurrent)
            }
        } catch (_: TimeoutCancellationException) {
            null
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (busy: BleBusyException) {
            throw busy
        } catch (_: Exception) {
            check(isCurrent)
            null
        }
        check(isCurrent)
        // A frame that fails to parse yields no device id instead of an error.
        val deviceId = identity?.let { runCatching { ProjectorProtocol.deviceIdentifier(it) }.getOrNull() }
        if (deviceId != null) {
            val expected = peer.verifiedDeviceId ?: peer.savedDeviceId
            // The expected id is normalized before it is compared with the parsed id. With no
            // expected id, only the plan's check applies.
            if (!SavedWifiRecoveryPolicy.matchesIdentity(plan, deviceId) ||
                expected != null && ProjectorProtocol.normalizeId(expected) != deviceId
            ) {
                throw LanException(LanError.IDENTITY_MISMATCH)
            }
        }
        val verifiedStatus = identity?.let { runCatching { ProjectorProtocol.deviceInfo(it, true) }.getOrNull() }
        // When the router-side IP and the device-info IP disagree, only the device id is returned,
        // with no status or route.
        if (observation.connected && verifiedStatus != null &&
            observation.ipAddress != verifiedStatus.ipAddress
        ) return ConnectedWifiReadback(deviceId = deviceId)
        // A connected observation supplies the address; otherwise the device-info address is used,
        // which may be null.
        val address = if (observation.connected) {
            observation.ipAddress
        } else {
            verifiedStatus?.ipAddress
        }
        // A route needs both a parsed device id and an address accepted as a router address.
        val route = if (deviceId != null && ConnectedWifiPolicy.routerAddress(address)) {
            ProjectorNetworkConnection(peer.device, observation.ssid.orEmpty(), address!!, deviceId)
        } else {
            null
        }
        // The status is upgraded only when the projector reports it is connected and its identity
        // was read.
        val current = if (observation.connected && deviceId != null) {
            observation.copy(status = ConnectedWifiStatus.VERIFIED_CONNECTED)
        } else {
            observation
        }
        return ConnectedWifiReadback(current, route, deviceId)
    }

    private suspend fun observeApi(
        peer: WifiLiveConnection,
        isCurrent: suspend () -> Boolean,
        refresh: Boolean
    ) = try {
        // Uses the same error mapping as the identity read in observe, so a failed status read
        // returns null.
        readOnly(peer, isCurrent) { operation ->
            ObserveApiRequest(peer, this@SavedWifiRecovery, isCurrent, refresh)(operation)
        }
    } catch (_: TimeoutCancellationException) {
        null
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (busy: BleBusyException) {
        throw busy
    } catch (_: Exception) {
        check(isCurrent)
        null
    }

    override suspend fun probe(
        plan: SavedReconnectPlan,
        peer: WifiLiveConnection,
        isCurrent: suspend () -> Boolean
    ): ProjectorNetworkConnection {
        check(isCurrent)
        if (!peer.link.connected.value ||
            !plan.accepts(peer.device.address, peer.device.name, account)
        ) {
            throw LanException(LanError.IDENTITY_MISMATCH)
        }
        // The isCurrent check runs before the BUSY throw, so a superseded attempt cancels instead
        // of reporting busy.
        val permitted = mayProbe(peer)
        check(isCurrent)
        if (!permitted) throw LanException(LanError.BUSY)
        // Unlike observe, probe lets every read failure propagate.
        val frame = readOnly(peer, isCurrent) { operation ->
            check(isCurrent)
            exchange.request(operation, ProjectorProtocol.deviceInfoRequest(operation.nextSequence()), 3, isCurrent)
        }
        check(isCurrent)
        if (!peer.link.connected.value) {
            throw BluetoothFailure("投影仪蓝牙连接已断开，请重新连接。")
        }
        val status = ProjectorProtocol.deviceInfo(frame)
        // Only the verified id is compared here, with both sides normalized. A
        // saved-but-unverified id does not cause a mismatch.
        if (!SavedWifiRecoveryPolicy.matchesIdentity(plan, status.deviceId) ||
            peer.verifiedDeviceId?.let { verified ->
                ProjectorProtocol.normalizeId(verified) !=
                    ProjectorProtocol.normalizeId(status.deviceId)
            } == true
        ) throw LanException(LanError.IDENTITY_MISMATCH)
        if (!ProjectorLanAddress.valid(status.ipAddress)) throw LanException(LanError.INVALID_ADDRESS)
        return ProjectorNetworkConnection(
            device = peer.device,
            ssid = "",
            ipAddress = status.ipAddress,
            deviceId = ProjectorProtocol.normalizeId(status.deviceId)
        )
    }

    override suspend fun verify(
        plan: SavedReconnectPlan,
        connection: ProjectorNetworkConnection,
        isCurrent: suspend () -> Boolean
    ): WifiDeviceRecord {
        // The route counts as active only when verify receives the same instance that was offered.
        val activeRoute = firmwareRoute?.takeIf { it.route === connection }
        return try {
            verifyCurrentNetwork(plan, connection, isCurrent).also {
                // A successful LAN check still fails with TARGET_CHANGED if the phone has left the
                // offered route's network.
                if (activeRoute != null && !activeRoute.onSameNetwork()) {
                    throw LanException(LanError.TARGET_CHANGED)
                }
                if (activeRoute != null && firmwareRoute === activeRoute) firmwareRoute = null
            }
        } catch (error: Exception) {
            // Plain cancellation keeps the offered route for a later attempt.
            if (error !is CancellationException ||
                error is TimeoutCancellationException && coroutineContext.isActive
            ) {
                // The reference check avoids clearing a route offered while this verify was
                // running.
                if (activeRoute != null && firmwareRoute === activeRoute) firmwareRoute = null
            }
            throw error
        }
    }

    private suspend fun verifyCurrentNetwork(
        plan: SavedReconnectPlan,
        connection: ProjectorNetworkConnection,
        isCurrent: suspend () -> Boolean
    ): WifiDeviceRecord {
        check(isCurrent)
        if (!SavedWifiRecoveryPolicy.matchesIdentity(plan, connection.deviceId)) {
            throw LanException(LanError.IDENTITY_MISMATCH)
        }
        if (!ProjectorLanAddress.valid(connection.ipAddress)) {
            throw LanException(LanError.INVALID_ADDRESS)
        }
        // The hotspot address needs no phone Wi-Fi check here; checkHotspot covers it.
        if (connection.ipAddress != HOTSPOT_ADDRESS && phoneWifiConnected() == false) {
            throw PhoneWifiRequiredException()
        }
        // Without a saved name, the name is derived from the id. For example, device id
        // "ABCDEF123456" gives "YM-123456".
        val hotspotSsid = plan.savedWifi?.hotspotSsid
            ?: ("YM-" + connection.deviceId.takeLast(6))
        checkHotspot(connection, isCurrent, hotspotSsid)
        // Identity is read before and after the power read, with the hotspot re-checked between
        // them. This ties the power report to the same device. Each LAN call is capped at 5 s and
        // throws a timeout when it takes longer.
        val before = withTimeout(5_000L) { lan.identity(connection.ipAddress, connection.deviceId) }
        check(isCurrent)
        if (!before.matches(connection.deviceId)) throw LanException(LanError.IDENTITY_MISMATCH)
        val report = withTimeout(5_000L) { lan.readPower(connection.ipAddress) }
        check(isCurrent)
        checkHotspot(connection, isCurrent, hotspotSsid)
        val after = withTimeout(5_000L) { lan.identity(connection.ipAddress, connection.deviceId) }
        check(isCurrent)
        if (!after.matches(connection.deviceId)) throw LanException(LanError.IDENTITY_MISMATCH)
        // Offline is reported only after both identity reads have matched.
        if (!report.state.networkOnline) throw CurrentWifiDisconnectedException()
        // An SSID equal to the projector's own hotspot counts as unknown. The mismatch check then
        // runs only when both SSIDs are known.
        val projectorSsid = ConnectedWifiPolicy.ssid(report.reportedSsid)
            ?.takeUnless { it == hotspotSsid }
        if (projectorSsid != null && connection.ssid.isNotEmpty() &&
            projectorSsid != connection.ssid
        ) {
            throw LanException(LanError.TARGET_CHANGED)
        }
        return WifiDeviceRecord(
            identity = after,
            hotspotSsid = hotspotSsid,
            ipAddress = connection.ipAddress,
            routerSsid = projectorSsid,
            lastLanAddress = connection.ipAddress.takeUnless { it == HOTSPOT_ADDRESS }
        )
    }

    // On the projector's own hotspot address the phone must still be joined to that hotspot.
    private suspend fun checkHotspot(
        connection: ProjectorNetworkConnection,
        isCurrent: suspend () -> Boolean,
        hotspotSsid: String
    ) {
        if (connection.ipAddress != HOTSPOT_ADDRESS) return
        // A phone SSID read that takes longer than 3 s gives null, which never equals the hotspot
        // name and so fails as HOTSPOT_NOT_CONNECTED.
        val actual = withTimeoutOrNull(3_000L) { phoneSsid() }
        check(isCurrent)
        if (actual != hotspotSsid) throw LanException(LanError.HOTSPOT_NOT_CONNECTED)
    }

    private companion object {
        const val HOTSPOT_ADDRESS = "192.168.68.1"
    }
}
