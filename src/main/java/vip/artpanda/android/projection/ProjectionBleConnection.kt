/*
 * Resolves an address for one projection target, connects, runs the caller's block on the link,
 * and closes the link once connected, even when the block throws. The address comes from three
 * sources, tried in order: a verified address the transport can resolve, then an already-connected
 * candidate the target matches, then a timed scan.
 */
package vip.artpanda.android.projection

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.firstOrNull
import vip.artpanda.android.projector.BleBusyException
import vip.artpanda.android.projector.BleOperationLease
import vip.artpanda.android.projector.BleSessionOwnership
import vip.artpanda.android.projector.BluetoothAccess
import vip.artpanda.android.projector.BluetoothConnectStage
import vip.artpanda.android.projector.BluetoothFailure
import vip.artpanda.android.projector.BluetoothTransport
import vip.artpanda.android.projector.ProjectorLink
import vip.artpanda.android.works.ProjectOwner

/**
 * Scan and connect run under one Bluetooth lease, and project ownership and
 * target are checked again after each suspending step so a stale run cannot
 * continue with an old target.
 */
class ProjectionBleConnection(
    val owner: ProjectOwner,
    private val currentOwner: () -> ProjectOwner?,
    private val currentTarget: () -> ProjectionBleTarget?,
    private val writesBlocked: () -> Boolean,
    private val transport: BluetoothTransport,
    private val lease: BleOperationLease = BleOperationLease.shared,
) {
    /**
     * Cancellation is checked first, so a cancelled run throws rather than reporting a target
     * error. A changed owner or target is reported before blocked writes.
     */
    private suspend fun requireCurrent(target: ProjectionBleTarget) {
        coroutineContext.ensureActive()
        if (currentOwner() != owner || currentTarget() != target) {
            throw ProjectionBleException(ProjectionBleError.TARGET_CHANGED)
        }
        if (writesBlocked()) throw BleBusyException()
    }

    suspend fun <T> withConnection(
        target: ProjectionBleTarget,
        stage: (BluetoothConnectStage) -> Unit = {},
        block: suspend (ProjectorLink) -> T,
    ): T = BleSessionOwnership.session(lease) {
        val address = target.verifiedAddress?.takeIf(transport::canResolve)
            ?: (target.connected(transport.connectedCandidates())?.address ?: discover(target))
        requireCurrent(target)
        val link = transport.connectForProjection(address, stage)
        try {
            requireCurrent(target)
            // Checking again after the block means a result produced while the owner or target
            // changed fails instead of being returned.
            block(link).also { requireCurrent(target) }
        } finally {
            link.close()
        }
    }

    private suspend fun discover(target: ProjectionBleTarget): String {
        val access = transport.access()
        if (access != BluetoothAccess.READY) throw BluetoothFailure(access.message, access)
        // The predicate re-checks currency for each scanned device, so a change aborts the scan
        // with an exception. If no device is accepted within 12 000 ms, found is null.
        val found = withTimeoutOrNull(12_000) {
            transport.scan().firstOrNull {
                requireCurrent(target)
                target.accepts(it)
            }
        }
        requireCurrent(target)
        found?.address?.let { return it }
        // A trimmed name starting with ym_, in any case, is quoted in the failure message.
        // Otherwise a generic message is used.
        val name = target.name.trim()
        throw BluetoothFailure(
            if (name.startsWith("ym_", ignoreCase = true)) "没有发现 $name，请确认这台设备已开机并在附近。"
            else "没有发现 YM_ 投影仪，请确认设备已开机并在附近。"
        )
    }
}
