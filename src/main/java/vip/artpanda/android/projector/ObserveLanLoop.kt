/*
 * Keeps the controller's projector record and power display in step with LAN readbacks for one
 * observation, identified by two tokens and the original device record. A readback whose record is
 * invalid or belongs to another device counts as a failure. On failure the display comes from the
 * Bluetooth snapshot when the link is connected, and is unknown otherwise; a warning is set only
 * when that display is RUNNING.
 */
package vip.artpanda.android.projector

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal class ObserveLanLoop(
    private val delayFirst: Boolean,
    private val controller: ProjectorPowerControlController,
    private val original: WifiDeviceRecord,
    private val token: Long,
    private val readToken: Long,
) {
    suspend operator fun invoke() {
        if (delayFirst) delay(5000L)
        // Polls the LAN power state every 5 seconds while this observation is still current.
        while (controller.observeLanCurrent(token, readToken, original)) {
            try {
                // Reads from the latest stored record, falling back to the original; the lambda
                // lets the read stop once the observation goes stale.
                val result = controller.lan.inspectPower(controller.state.value.record ?: original) { controller.observeLanCurrent(token, readToken, original) }
                // Rechecked after the read so a stale loop never overwrites newer state.
                if (!controller.observeLanCurrent(token, readToken, original)) break
                if (!result.record.valid || !result.record.identity.matches(original.identity.deviceId)) throw LanException(LanError.IDENTITY_MISMATCH)
                controller.mutable.update { state ->
                    state.copy(
                        record = result.record,
                        display = ProjectorPowerDisplay.readback(true, result.ready),
                        message = null,
                    )
                }
            } catch (cancel: CancellationException) {
                // Rethrown so cancellation ends the loop instead of counting as a LAN failure.
                throw cancel
            } catch (_: Exception) {
                if (!controller.observeLanCurrent(token, readToken, original)) break
                val bluetooth = controller.link?.connected?.value == true
                val fallback = if (bluetooth) ProjectorPowerDisplay.bluetooth(controller.state.value.snapshot.observed) else ProjectorPowerDisplay.UNKNOWN
                controller.mutable.update {
                    it.copy(
                        display = fallback,
                        message = if (fallback == ProjectorPowerDisplay.RUNNING) "已收到蓝牙开机回执；局域网尚未连通，关机前需要核验同网连接。" else null,
                    )
                }
            }
            delay(5000L)
        }
    }
}
