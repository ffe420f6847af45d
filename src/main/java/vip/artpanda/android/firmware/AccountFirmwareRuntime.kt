/*
 * Connects one account owner's firmware work to the app's shared services. It builds a profile
 * controller that reads the selected projector's firmware state and checks for updates, and an
 * installer that runs upgrades. A flow recomputes the Wi-Fi target whenever the selected projector
 * or the discovered devices change. Device steps call guard, which throws DEVICE_CHANGED once the
 * current owner differs from owner or another projector is selected. recover re-resolves a LAN
 * route and saves it only while those checks still pass.
 */
package vip.artpanda.android.firmware

import android.os.SystemClock

import java.io.Closeable

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.mapLatest

import vip.artpanda.android.ArtpandaApplication
import vip.artpanda.android.projector.BleBusyException
import vip.artpanda.android.projector.BleSessionOwnership
import vip.artpanda.android.projector.LanRouteRecovery
import vip.artpanda.android.projector.WifiDeviceRecord
import vip.artpanda.android.works.ProjectOwner

class AccountFirmwareRuntime(
    parent: CoroutineScope,
    internal val services: ArtpandaApplication,
    internal val owner: ProjectOwner,
    internal val currentOwner: () -> ProjectOwner?,
    private val phoneSsid: suspend () -> String?,
    private val deviceBusy: () -> Boolean,
) : Closeable {
    private val updates = FirmwareUpdateService(services.firmwareHttp)
    /**
     * The trailing lambda runs each installer block inside BleSessionOwnership.session. It throws
     * BleBusyException first if deviceBusy reports true.
     */
    val installer = FirmwareUpgradeController(
        parent, owner, currentOwner, ::selectedId, services.firmwareSession, ::effects,
    ) { block ->
        if (deviceBusy()) throw BleBusyException()
        BleSessionOwnership.session { block() }
    }
    /**
     * combine discards both values and only acts as a trigger. mapLatest cancels an unfinished
     * lookup when either source emits again, so only the newest selection yields a target.
     */
    private val targets: Flow<FirmwareProfileTarget?> = combine(
        services.selectedProjector.changes,
        services.wifiDevices.changes,
    ) { _, _ -> Unit }.mapLatest {
        withContext(Dispatchers.IO) {
            if (currentOwner() != owner) return@withContext null
            val snapshot = services.selectedProjector.snapshot(owner.session) ?: return@withContext null
            val discovered = services.wifiDevices.forDevice(owner.session, snapshot.deviceId)
            // A freshly discovered record wins over the snapshot's routing hint. With neither, the
            // flow emits null.
            val target = discovered ?: snapshot.routingHint() ?: return@withContext null
            // The owner is checked again after the lookups, so an owner switch during the IO work
            // emits null instead of a target for the old owner.
            target.takeIf { currentOwner() == owner }?.let { FirmwareProfileTarget(snapshot.name, it) }
        }
    }
    val profile = FirmwareProfileController(
        parent, owner, currentOwner, targets, installer, ::read, updates::check,
    )

    internal fun selectedId(): String? = services.selectedProjector.snapshot(owner.session)?.deviceId

    /**
     * Throwing here aborts whichever read, recovery or upload called it.
     */
    internal fun guard(target: WifiDeviceRecord) {
        if (currentOwner() != owner || selectedId() != target.identity.deviceId) {
            throw FirmwareUpgradeException(FirmwareUpgradeFailure.DEVICE_CHANGED)
        }
    }

    internal suspend fun read(target: WifiDeviceRecord, liveGuard: () -> Unit): FirmwareDevice =
        withContext(Dispatchers.IO) {
            // The reader's guard chains the caller's liveGuard with guard(target), so both must
            // pass at each check the reader makes.
            FirmwareDeviceReader(services.projectorReads, phoneSsid, {
                liveGuard()
                guard(target)
            }, SystemClock::elapsedRealtime).read(target)
        }

    internal fun effects(target: WifiDeviceRecord, liveGuard: () -> Unit): FirmwareUpgradeEngine.Effects {
        val context = FirmwareUpgradeDeviceContext(
            target, owner.account, services.firmwareSession, { liveGuard(); guard(target) },
            { read(it, liveGuard) }, { recover(it, liveGuard) }, SystemClock::elapsedRealtime,
        )
        // The device context reads and recovers through this class's read and recover, reusing the
        // same guard chain.
        return FirmwareUpgradeEngine.Effects(
            { withContext(Dispatchers.IO) { context.read() } },
            updates::check,
            services.firmwareHttp::download,
            { package_, release, current ->
                withContext(Dispatchers.Default) { FirmwarePackageValidator().validate(package_, release, current) }
            },
            { package_, current, progress ->
                withContext(Dispatchers.IO) { liveGuard(); guard(target) }
                // Both guards run on IO just before the upload starts. Nothing here checks them
                // again while progress is reported.
                services.newFirmwareUpload().upload(package_, current, progress)
            },
            { },
        )
    }

    private suspend fun recover(target: WifiDeviceRecord, liveGuard: () -> Unit): WifiDeviceRecord =
        withContext(Dispatchers.IO) {
            // This also checks coroutine cancellation. It runs between each network step, so a
            // cancelled or reassigned recovery stops before its next lookup or write.
            suspend fun stillCurrent() {
                coroutineContext.ensureActive(); liveGuard(); guard(target)
            }
            stillCurrent()
            val phone = phoneSsid()
            stillCurrent()
            val route = LanRouteRecovery(SystemClock::elapsedRealtime).resolve(
                target, phone, services.wifiCandidates.current(), { stillCurrent() },
                services.projectorLan::probeIdentity,
            )
            stillCurrent()
            services.projectorLan.identity(route.ipAddress, target.identity.deviceId)
            stillCurrent()
            services.projectorLan.runtime(route.ipAddress)
            stillCurrent()
            // basis is captured before either write. Both the guarded Wi-Fi save and the projector
            // save are checked against it, so a selection that changed in between is rejected.
            val basis = services.selectedProjector.capture(owner.session)
                ?: throw FirmwareUpgradeException(FirmwareUpgradeFailure.DEVICE_CHANGED)
            val current = services.selectedProjector.snapshot(owner.session)
                ?.takeIf { it.deviceId == target.identity.deviceId }
                ?: throw FirmwareUpgradeException(FirmwareUpgradeFailure.DEVICE_CHANGED)
            // The predicate re-checks owner, basis and device id. A false result means nothing was
            // saved and is reported as DEVICE_CHANGED.
            val saved = services.wifiDevices.saveGuarded(
                owner.session,
                route,
            ) {
                currentOwner() == owner && services.selectedProjector.accepts(basis) &&
                    selectedId() == target.identity.deviceId
            }
            if (!saved) throw FirmwareUpgradeException(FirmwareUpgradeFailure.DEVICE_CHANGED)
            stillCurrent()
            // The snapshot keeps its other fields and takes the new address and a fresh
            // verification time. A refused save is also treated as DEVICE_CHANGED.
            if (!services.selectedProjector.save(
                    owner.session,
                    current.copy(
                        ipAddress = route.ipAddress,
                        // Without a router SSID, a route at the hotspot address goes through the device's hotspot.
                        ssid = route.routerSsid
                            ?: if (route.ipAddress == "192.168.68.1") route.hotspotSsid else current.ssid,
                        verifiedAtMillis = System.currentTimeMillis(),
                    ),
                    basis,
                )
            ) throw FirmwareUpgradeException(FirmwareUpgradeFailure.DEVICE_CHANGED)
            stillCurrent()
            route
        }

    override fun close() {
        // The profile controller is closed before the installer it was given.
        profile.close()
        installer.close()
    }
}
