/*
 * Captures a token, target and probe job so a later parameterless suspend call can run
 * controller.guard with them.
 */
package vip.artpanda.android.firmware

import kotlinx.coroutines.Job

private class ProbeGuard(
    private val controller: FirmwareHotspotController,
    private val token: Long,
    private val target: FirmwareHotspotTarget,
    private val thisProbe: Job?,
) : suspend () -> Unit {
    override suspend fun invoke() {
        controller.guard(token, target, thisProbe)
    }
}
