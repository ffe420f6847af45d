/*
 * Asks the controller whether the shutdown for this token and record is still current.
 */
package vip.artpanda.android.projector

internal class ShutdownCurrentCheck(
    private val controller: ProjectorPowerControlController,
    private val token: Long,
    private val record: WifiDeviceRecord,
) {
    suspend operator fun invoke(): Boolean = controller.shutdownCurrent(token, record)
}
