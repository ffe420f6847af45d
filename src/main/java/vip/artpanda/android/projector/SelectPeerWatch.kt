/*
 * Watches one selected Bluetooth link. Once it disconnects, this cancels the controller's
 * in-flight work and clears its connection and power flags, so the user must pick a device again.
 */
package vip.artpanda.android.projector

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

internal class SelectPeerWatch(
    private val peer: ProjectorLink,
    private val controller: ProjectorPowerControlController,
    private val token: Long,
) {
    suspend operator fun invoke() {
        // Waits until the Bluetooth link drops.
        peer.connected.first { !it }
        // Skips the reset when a newer selection owns the controller, another link has replaced
        // this one, or shutdown is in progress.
        if (!controller.owns(token) || controller.link !== peer || controller.state.value.shuttingDown) return
        controller.work?.cancel()
        controller.work = null
        controller.mutable.update {
            it.copy(
                display = if (it.record == null) ProjectorPowerDisplay.UNKNOWN else it.display,
                snapshot = PowerSnapshot(),
                connecting = false,
                poweringOn = false,
                poweringOff = false,
                awaitingLan = false,
                message = "投影仪蓝牙连接已断开，请重新选择设备。",
                pendingAction = null,
            )
        }
    }
}
