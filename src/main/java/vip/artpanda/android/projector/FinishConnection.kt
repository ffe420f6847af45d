package vip.artpanda.android.projector

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

// Waits for the link to drop, then resets the state if the session is still accepted.
internal suspend fun DeviceCoordinator.monitorLink(link: ProjectorLink, token: DeviceSessionToken) {
    // Suspends until the link reports disconnected; returns immediately if already disconnected.
    link.connected.first { !it }
    // A stale token must not clear state owned by a newer connection.
    if (!accepts(token, connectionGate)) return
    currentLink = null
    live.value = null
    firmwareBlocked.value = false
    power.bind(null, null)
    mutable.update { it.copy(phase = DiscoveryPhase.FAILED, connectedDevice = null, error = "投影仪蓝牙连接已断开，请靠近设备后重新连接。") }
}
