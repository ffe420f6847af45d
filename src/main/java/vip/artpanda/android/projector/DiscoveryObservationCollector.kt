/*
 * Filters Bluetooth advertisements during a discovery run, records the accepted projectors in the
 * registry and republishes the discovery list. When a saved plan matches the advertised identity,
 * it either connects to the candidate or stops scanning and marks the phase FAILED.
 */
package vip.artpanda.android.projector

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class DiscoveryObservationCollector(
    private val coordinator: DeviceCoordinator,
    private val token: DeviceSessionToken,
    private val started: Long,
) : FlowCollector<BluetoothAdvertisement> {

    override suspend fun emit(observation: BluetoothAdvertisement) {
        if (!coordinator.accepts(token, coordinator.discoveryGate)) return
        if (!ProjectorAdvertisement.accepted(observation.name, observation.services)) return
        // The age uses the coordinator's elapsed clock: at now 80_000 a stamp of 10_000 gives
        // 70_000 and is kept, while a stamp of 4_000 gives 76_000 and is dropped.
        val age = coordinator.elapsed() - observation.elapsedMs
        // Ignore advertisements that are stale or stamped too far in the future.
        if (age !in -1_000L..75_000L) return
        val candidate = DiscoveredProjector(
            address = observation.address,
            name = ProjectorAdvertisement.displayName(observation.name),
            rssi = observation.rssi,
            firstSeen = observation.elapsedMs,
            lastSeen = observation.elapsedMs,
        )
        if (coordinator.exclusion?.excludes(candidate) == true) return
        coordinator.registry.record(candidate.address, candidate.name, candidate.rssi, candidate.lastSeen)
        // Expiry runs after every record, so stale entries leave the list before it is published.
        coordinator.registry.expire(coordinator.elapsed())
        coordinator.publishDiscovery(started)
        // With no saved plan, discovery only lists the devices it finds.
        val saved = coordinator.savedPlan.value ?: return
        if (!ProjectorAdvertisement.sameAdvertisedIdentity(saved.targetName.orEmpty(), candidate.name)) return
        // A candidate whose name matches but whose address, name or account the plan rejects is
        // treated as a conflicting device.
        if (saved.accepts(candidate.address, candidate.name, coordinator.accountId)) {
            coordinator.connect(candidate)
        } else {
            coordinator.stopScan()
            coordinator.mutable.update {
                it.copy(
                    phase = DiscoveryPhase.FAILED,
                    error = "发现的蓝牙设备与已添加记录不一致，请重新添加这台设备。",
                )
            }
        }
    }
}
