/*
 * Runs one connection attempt to a discovered projector for a session token. It opens a transport
 * link, records the device in the catalog on the IO dispatcher, then publishes the live connection
 * and starts link monitoring. After each suspension point it checks again that the token still
 * owns the connection gate, and it returns without changes if the token has been superseded. The
 * acquired ref holds the new link until ownership passes to coordinator.currentLink, so the link
 * stays reachable from outside this body if it exits early.
 */
package vip.artpanda.android.projector

import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Records the connected projector in the account's catalog; null when the store refuses the write.
private fun buildCatalog(coordinator: DeviceCoordinator, device: DiscoveredProjector): DeviceCatalog? =
    coordinator.catalogStore.update(coordinator.sessionId) { it.remember(device.name, device.address, coordinator.wallClock()) }

internal suspend fun CoroutineScope.beginConnectionBody(
    coordinator: DeviceCoordinator,
    token: DeviceSessionToken,
    current: DiscoveredProjector,
    acquired: Ref.ObjectRef<ProjectorLink?>,
    history: WifiOnboardingHistory,
    expectedDeviceId: String?,
) {
    if (!coordinator.accepts(token, coordinator.connectionGate)) return
    // Progress callbacks change the phase only while the coordinator is active and the token still
    // owns the gate: VALIDATING_SERVICES maps to VALIDATING, and any other stage maps to
    // CONNECTING.
    val link = coordinator.transport.connect(current.address) { stage ->
        if (coordinator.active && coordinator.connectionGate.accepts(token)) coordinator.mutable.update {
            it.copy(phase = if (stage == BluetoothConnectStage.VALIDATING_SERVICES) DiscoveryPhase.VALIDATING else DiscoveryPhase.CONNECTING)
        }
    }.also { acquired.element = it }
    // If the attempt is cancelled during connect, it stops here, before anything is written to the
    // catalog.
    ensureActive()
    if (!coordinator.accepts(token, coordinator.connectionGate)) return
    if (!link.connected.value) throw BluetoothFailure("投影仪蓝牙连接已断开，请重新连接。")
    coordinator.catalogRevision++
    val catalog: DeviceCatalog? = withContext(coordinator.io) { buildCatalog(coordinator, current) }
    if (!coordinator.accepts(token, coordinator.connectionGate)) return
    if (catalog == null) throw BluetoothFailure("无法保存设备记录，请重试。")
    // The lambda passed here reports whether this token still holds the connection gate.
    coordinator.onAdded(current.name, current.address) { coordinator.accepts(token, coordinator.connectionGate) }
    if (!coordinator.accepts(token, coordinator.connectionGate)) return
    // The link is checked again because it can drop during the catalog write and onAdded.
    if (!link.connected.value) throw BluetoothFailure("投影仪蓝牙连接已断开，请重新连接。")
    coordinator.currentLink = link
    // Clearing the ref marks that currentLink now owns the link.
    acquired.element = null
    val context = PowerContext(
        connectionId = UUID.randomUUID().toString(),
        address = current.address,
        accountSession = coordinator.sessionId,
        name = current.name,
    )
    // When the firmware must be checked first, power binding is skipped and firmwareBlocked is set
    // to true.
    coordinator.firmwareBlocked.value = coordinator.checkFirmwareBeforePower
    if (!coordinator.checkFirmwareBeforePower) coordinator.power.bind(context, link)
    coordinator.live.value = WifiLiveConnection(
        context,
        current,
        link,
        history,
        expectedDeviceId,
    )
    coordinator.mutable.update {
        it.copy(
            phase = DiscoveryPhase.CONNECTED,
            connectedDevice = current,
            catalog = catalog,
            error = null,
        )
    }
    // The monitor is launched in the coordinator's scope, not this one, so it outlives this body.
    coordinator.linkMonitor = coordinator.scope.launch {
        coordinator.monitorLink(link, token)
    }
}
