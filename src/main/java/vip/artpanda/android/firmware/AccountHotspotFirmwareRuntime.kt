/*
 * Connects one account owner's projector firmware upgrade to FirmwareHotspotController by
 * supplying every effect it calls: BLE info reads, router discovery and version reads, hotspot
 * joins, home Wi-Fi restore, manifest download and upload. Most effects call requireCurrent or
 * requireRoute before and after suspending work. These check that the same owner is still current
 * and that the selected device and live BLE connection have not changed. If anything changed, they
 * throw DEVICE_CHANGED, TARGET_CHANGED or IDENTITY_MISMATCH. A child scope hosts both the
 * controller and an identity observer, and close() shuts them down.
 */
package vip.artpanda.android.firmware

import android.os.SystemClock
import android.util.Log
import java.io.Closeable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import vip.artpanda.android.ArtpandaApplication
import vip.artpanda.android.projection.ProjectionNetworkException
import vip.artpanda.android.projection.ProjectionWifiSnapshot
import vip.artpanda.android.projector.AndroidHotspotPlatform
import vip.artpanda.android.projector.BleBusyException
import vip.artpanda.android.projector.BleSessionOwnership
import vip.artpanda.android.projector.DeviceInfo
import vip.artpanda.android.projector.DeviceViewModel
import vip.artpanda.android.projector.HotspotAccess
import vip.artpanda.android.projector.HotspotJoinResult
import vip.artpanda.android.projector.LanError
import vip.artpanda.android.projector.LanException
import vip.artpanda.android.projector.LanRoutePolicy
import vip.artpanda.android.projector.LegacyWifiExchange
import vip.artpanda.android.projector.ProjectorLanClient
import vip.artpanda.android.projector.ProjectorLanHttpTransport
import vip.artpanda.android.projector.ProjectorLanIdentity
import vip.artpanda.android.projector.ProjectorProtocol
import vip.artpanda.android.projector.WifiDeviceRecord
import vip.artpanda.android.projector.WifiLiveConnection
import vip.artpanda.android.works.ProjectOwner

/**
 * deviceBusy is checked only by the BLE session effect, which fails with NOT_READY before waiting
 * for a session.
 */
internal class AccountHotspotFirmwareRuntime(
    parent: CoroutineScope,
    internal val services: ArtpandaApplication,
    internal val owner: ProjectOwner,
    internal val currentOwner: () -> ProjectOwner?,
    internal val devices: DeviceViewModel,
    private val deviceBusy: () -> Boolean
) : Closeable {
    /**
     * Set only by the controller's join effect and cleared by its release effect; readViaHotspot
     * uses its own local platform instead.
     */
    private var platform: AndroidHotspotPlatform? = null
    /**
     * The SupervisorJob is a child of the parent's Job. Cancelling the parent cancels this scope,
     * but a failing child coroutine does not cancel its siblings.
     */
    private val scope = CoroutineScope(parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]))
    /**
     * The catalog asset is read synchronously during construction, so a missing or unreadable
     * asset makes the constructor throw.
     */
    private val catalog = LegacyFirmwareCatalog(services.assets.open("firmware/legacy-catalog.json").bufferedReader().use { it.readText() })
    /**
     * Default reader over the shared projector transport; readerFor returns it whenever the
     * endpoint carries no Wi-Fi snapshot.
     */
    internal val reader = LegacyFirmwareReader(firmwareReader(services.projectorReads), catalog)
    internal val infoRequests = LegacyWifiExchange(SystemClock::elapsedRealtime)
    private val homeWifi = FirmwareHomeWifi(services, owner.session, services.phoneWifi)
    val controller = FirmwareHotspotController(
        parent = scope,
        current = { currentOwner() == owner },
        selectedId = ::selectedId,
        store = services.firmwareSession,
        catalog = catalog,
        effects = FirmwareHotspotController.Effects(
            ::readBle,
            ::readDeviceNetwork,
            services.projectionWifi::current,
            homeWifi.networkChanges,
            { homeWifi.internetNetwork() != null },
            ::findRouter,
            ::readRouterVersion,
            { endpoint, deviceId ->
                withContext(Dispatchers.IO) { LegacySnapshotReader(this@AccountHotspotFirmwareRuntime, endpoint, deviceId)() }
            },
            ::readViaHotspot,
            homeWifi::getPendingSsid,
            homeWifi::restore,
            homeWifi::waitForReturn,
            { ssid -> services.firmwareHttp.onNetwork(homeWifi.forDownload(ssid)).read("manifest.json").bytes.let(catalog::target) },
            { release, ssid, report ->
                services.firmwareHttp.onNetwork(homeWifi.forDownload(ssid)).download(release, report)
            },
            { ssid ->
                // Kept before connecting so a failed join can still be released.
                val access = services.newHotspotPlatform()
                platform = access
                connect(access, ssid)
            },
            { platform?.release(); platform = null },
            { artifact, target, report ->
                val connection = target.wifi
                // With no Wi-Fi snapshot on the target, the app's default uploader is used;
                // otherwise sockets are opened on that specific network.
                val sender = if (connection == null) services.newFirmwareUpload()
                else FirmwareLanUpload { services.projectionWifi.sockets(it, connection) }
                sender.uploadVerified(artifact, target.address, report)
            },
            { block ->
                if (deviceBusy()) throw FirmwareUpgradeException(FirmwareUpgradeFailure.NOT_READY)
                // The 5,000 ms deadline bounds only the wait for another session to finish, not
                // the block itself.
                val deadline = SystemClock.elapsedRealtime() + 5_000
                // Waits for another BLE session to finish, unless this block already ran.
                while (true) {
                    // entered becomes true once the block starts. A BleBusyException raised from
                    // inside the block is therefore rethrown and never retried, so the block
                    // cannot run twice.
                    var entered = false
                    try {
                        BleSessionOwnership.session {
                            entered = true
                            block()
                        }
                        // Success returns from the effect lambda and leaves the retry loop.
                        return@Effects
                    } catch (busy: BleBusyException) {
                        if (entered || SystemClock.elapsedRealtime() >= deadline) throw busy
                        // At one attempt per 100 ms, the session is tried roughly 50 times before
                        // the deadline passes.
                        delay(100)
                    }
                }
            },
            { target ->
                requireCurrent(target.deviceId)
                // Runs only after requireCurrent passes. It drops any saved Wi-Fi recovery and
                // passes false for the current live connection's firmware confirmation.
                devices.savedWifiRecovery.abandon()
                devices.coordinator.liveConnection.value?.let {
                    devices.coordinator.confirmFirmwareVersion(it.context, false)
                }
            },
            { target, expectModern ->
                if (currentOwner() == owner) {
                    devices.coordinator.liveConnection.value
                        ?.takeIf {
                            // The connection must match the target by context string and by device
                            // id, with the verified id preferred over the saved one; otherwise
                            // nothing is confirmed.
                            it.context.toString() == target.connectionKey &&
                                (it.verifiedDeviceId ?: it.savedDeviceId) == target.deviceId
                        }
                        ?.let { devices.coordinator.confirmFirmwareVersion(it.context, expectModern) }
                }
            },
            {
                try {
                    // Timeout yields null after 1.5 s, and a SecurityException also maps to null,
                    // so callers see "unknown SSID" rather than an error.
                    withTimeoutOrNull(1_500) {
                        withContext(Dispatchers.IO) { PhoneSsidLookup(this@AccountHotspotFirmwareRuntime)() }
                    }
                } catch (_: SecurityException) {
                    null
                }
            },
            { target ->
                if (currentOwner() != owner) throw CancellationException()
                devices.clearAfterFirmwareUpgrade(
                    target.deviceId,
                    target.name,
                    target.ssid,
                    target.peerAddress
                )
            },
            { message -> Log.i("ProjectorFirmware", message) }
        )
    )

    init {
        scope.launch {
            // combine emits only after all four flows have emitted once. collectLatest cancels the
            // observer's previous run whenever any of them changes, and only the live connection
            // value is passed on.
            combine(
                services.selectedProjector.changes,
                devices.coordinator.liveConnection,
                services.wifiDevices.changes,
                services.firmwareSession.changes
            ) { _, liveConnection, _, _ -> liveConnection }.collectLatest(IdentityObserver(this@AccountHotspotFirmwareRuntime))
        }
    }

    /**
     * Prefers the live connection's verified, then saved, device id; falls back to the persisted
     * selection for this session when no live connection exists.
     */
    internal fun selectedId(): String? = devices.coordinator.liveConnection.value?.let { it.verifiedDeviceId ?: it.savedDeviceId }
        ?: services.selectedProjector.snapshot(owner.session)?.deviceId

    internal fun requireCurrent(id: String?) {
        // Both sides may be null, so a null id passes when nothing is selected.
        if (currentOwner() != owner || selectedId() != id) {
            throw FirmwareUpgradeException(FirmwareUpgradeFailure.DEVICE_CHANGED)
        }
    }

    internal fun readerFor(target: FirmwareEndpoint): LegacyFirmwareReader {
        // Without a Wi-Fi snapshot the shared reader is reused; otherwise a new reader binds its
        // HTTP sockets to that network.
        val connection = target.wifi ?: return reader
        val http = ProjectorLanHttpTransport { services.projectionWifi.sockets(it, connection) }
        return LegacyFirmwareReader(firmwareReader(http), catalog)
    }

    private suspend fun readRouterVersion(target: FirmwareEndpoint, deviceId: String): FirmwareVersionVerdict {
        // The connection captured here is the one checkPeer compares against later.
        val connection = devices.coordinator.liveConnection.value ?: throw LanException(LanError.TARGET_CHANGED)
        fun checkPeer() {
            requireCurrent(deviceId)
            if (devices.coordinator.liveConnection.value?.context != connection.context || !connection.link.connected.value) {
                throw LanException(LanError.TARGET_CHANGED)
            }
        }
        val result = withContext(Dispatchers.IO) {
            // checkPeer is handed to the reader as a callback, so a peer change can abort mid-read
            // as well as after it.
            readerFor(target).readVersion(target.address, deviceId) { checkPeer() }
        }
        checkPeer()
        val modern = result.generation == FirmwareGeneration.SUPPORTED
        // A route is offered only for a SUPPORTED generation with a Wi-Fi snapshot. The route
        // stays valid while the current projection network equals that snapshot; a
        // ProjectionNetworkException counts as no longer equal.
        target.wifi
            ?.takeIf { modern }
            ?.let { expectedNetwork ->
                devices.offerFirmwareWifiRoute(connection, target.address) {
                    try {
                        services.projectionWifi.current() == expectedNetwork
                    } catch (_: ProjectionNetworkException) {
                        false
                    }
                }
            }
        return result
    }

    private suspend fun findRouter(
        target: FirmwareHotspotTarget,
        network: ProjectionWifiSnapshot,
        addressHint: String?
    ): String? = withContext(Dispatchers.IO) {
        requireRoute(target, network)
        val stored = services.wifiDevices.forDevice(owner.session, target.deviceId)
        // Order is hint, stored IP, last LAN address, with duplicates dropped. Each must be a
        // router address inside the network and must not be one of the phone's own subnet
        // addresses. For example, a hint equal to the stored IP leaves a single entry.
        val hints = listOfNotNull(addressHint, stored?.ipAddress, stored?.lastLanAddress)
            .distinct()
            .filter {
                FirmwareDeviceNetwork.isRouterAddress(it) &&
                    network.contains(it) &&
                    network.subnets.none { local -> local.address == it }
            }
        // The first surviving hint becomes the primary address, or a fixed default when none
        // survive; the second, if any, becomes lastLanAddress.
        val record = WifiDeviceRecord(ProjectorLanIdentity("HC15B200", target.ssid, target.deviceId), target.ssid, hints.firstOrNull() ?: "192.168.68.1", lastLanAddress = hints.getOrNull(1))
        val subnet = network.subnets.firstOrNull()
        // Scan candidates come only from the first subnet; with no subnets the list is empty.
        val candidates = subnet?.let { LanRoutePolicy.subnetCandidates(it.address, it.prefix) }.orEmpty()
        val client = ProjectorLanClient(ProjectorLanHttpTransport { services.projectionWifi.sockets(it, network) })
        // The search is bounded at 12 s and yields null on timeout. The route is re-checked
        // afterwards even when nothing was found.
        withTimeoutOrNull(12_000) {
            findRouterIp(record, hints, candidates, client, this@AccountHotspotFirmwareRuntime, target, network)
        }.also { requireRoute(target, network) }
    }

    internal fun requireRoute(target: FirmwareHotspotTarget, network: ProjectionWifiSnapshot) {
        requireCurrent(target.deviceId)
        val live = devices.coordinator.liveConnection.value
        // Any change of owner, selection, connection key, link state or current projection network
        // is reported as DEVICE_CHANGED.
        if (live == null || live.context.toString() != target.connectionKey || !live.link.connected.value ||
            services.projectionWifi.current() != network
        ) {
            throw FirmwareUpgradeException(FirmwareUpgradeFailure.DEVICE_CHANGED)
        }
    }

    private suspend fun readDeviceNetwork(info: DeviceInfo): FirmwareDeviceNetwork {
        // The id is normalized first so requireCurrent and the validity checks compare the same
        // form of the id.
        val deviceId = ProjectorProtocol.normalizeId(info.deviceId)
        requireCurrent(deviceId)
        val connection = devices.coordinator.liveConnection.value ?: FirmwareDeviceNetwork.unconfirmed()
        return BleSessionOwnership.firmwareNetworkRead {
            // Validity is checked both before and after decoding, because the link or selection
            // can change during the BLE read.
            if (!readDeviceNetworkValid(deviceId, connection)) throw LanException(LanError.TARGET_CHANGED)
            val result = BleLegacyLanClient(this@AccountHotspotFirmwareRuntime, connection).decodeNetwork(info)
            if (!readDeviceNetworkValid(deviceId, connection)) throw LanException(LanError.TARGET_CHANGED)
            result
        }
    }

    internal fun readDeviceNetworkValid(deviceId: String, connection: WifiLiveConnection): Boolean =
        currentOwner() == owner && selectedId() == deviceId &&
            devices.coordinator.liveConnection.value?.context == connection.context &&
            connection.link.connected.value

    /**
     * Exceeding 7 s throws a timeout cancellation out of the caller.
     */
    internal suspend fun readPeerInfo(connection: WifiLiveConnection): DeviceInfo = withTimeout(7_000) {
        BleLegacyLanClient(this@AccountHotspotFirmwareRuntime, connection).info()
    }

    private suspend fun readBle(deviceId: String): DeviceInfo {
        requireCurrent(deviceId)
        val connection = devices.coordinator.liveConnection.value ?: hotspotFailure("请先通过蓝牙连接所选投影仪，再开始升级。")
        // The info is read only if the link is connected and the connection belongs to the
        // requested device; both other paths fail with the same message.
        val result = if (connection.link.connected.value && (connection.verifiedDeviceId ?: connection.savedDeviceId) == deviceId) {
            readPeerInfo(connection)
        } else {
            hotspotFailure("请先通过蓝牙连接所选投影仪，再开始升级。")
        }
        requireCurrent(deviceId)
        // The returned info must come from the same connection context and report the requested
        // device id after normalization.
        if (devices.coordinator.liveConnection.value?.context != connection.context || ProjectorProtocol.normalizeId(result.deviceId) != deviceId) {
            throw LanException(LanError.IDENTITY_MISMATCH)
        }
        return result
    }

    private suspend fun readViaHotspot(target: FirmwareHotspotTarget): FirmwareVersionVerdict {
        // A fresh platform is created per read and always released in finally, whether the join or
        // the read fails.
        val platform = services.newHotspotPlatform()
        try {
            connect(platform, target.ssid, firmwareOperation = true)
            requireCurrent(target.deviceId)
            // The whole hotspot read, including its IO work, is bounded at 24 s.
            return withTimeout(24_000) {
                withContext(Dispatchers.IO) { readViaHotspot(this@AccountHotspotFirmwareRuntime, target) }
            }
        } finally {
            platform.release()
        }
    }

    private suspend fun connect(
        platform: AndroidHotspotPlatform,
        ssid: String,
        firmwareOperation: Boolean = false
    ) {
        // After waiting for permissions, access is read again; anything other than READY fails
        // with that access state's message.
        if (platform.access() == HotspotAccess.PERMISSION_REQUIRED) {
            controller.awaitPermissions()
        }
        if (platform.access() != HotspotAccess.READY) hotspotFailure(platform.access().message)
        // If the current SSID is already the target within 3 s, joining is skipped; a timeout
        // there counts as a mismatch.
        if (withTimeoutOrNull(3_000) { platform.currentSsid() } != ssid) {
            // The home network is remembered only for firmware operations, so the controller's
            // join effect never records it.
            if (firmwareOperation) homeWifi.rememberBeforeSwitch(ssid)
            // A null result means the 30 s join timeout expired; CANCELLED maps to
            // FirmwareWifiJoinUnavailable, and the other failures go through hotspotFailure.
            when (withTimeoutOrNull(30_000) { HotspotJoinCall(platform, ssid)() }) {
                null -> hotspotFailure("连接设备热点超时，请靠近投影仪后重试。")
                HotspotJoinResult.CANCELLED -> throw FirmwareWifiJoinUnavailable("未能连接投影仪热点，请确认投影仪已开机后重试。")
                HotspotJoinResult.SETTINGS_REQUIRED -> hotspotFailure(HotspotAccess.SYSTEM_SETTINGS.message)
                HotspotJoinResult.AVAILABLE -> Unit
            }
        }
        // The hotspot is polled until it is ready; the timeout bounds the wait.
        if (withTimeoutOrNull(12_000) { HotspotJoinWaiter(platform, ssid, this@AccountHotspotFirmwareRuntime)() } != true) {
            hotspotFailure("投影仪热点未分配可用的 IP，请重新检查。")
        }
    }

    internal suspend fun connectReady(platform: AndroidHotspotPlatform, ssid: String): Boolean {
        // Readiness needs the phone on the target SSID and the current projection snapshot
        // containing the fixed hotspot address. A ProjectionNetworkException counts as not ready.
        if (platform.currentSsid() != ssid) return false
        val snapshot = try {
            services.projectionWifi.current()
        } catch (_: ProjectionNetworkException) {
            null
        }
        return snapshot?.contains("192.168.68.1") == true
    }

    override fun close() {
        // The controller is closed before the scope is cancelled, so its own shutdown runs before
        // the coroutines it uses are cancelled.
        controller.close()
        scope.cancel()
    }
}
