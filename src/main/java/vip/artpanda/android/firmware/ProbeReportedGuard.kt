/*
 * Holds a token, target and probe job and passes them to controller.guard when invoked, with the
 * same body as ProbeGuard.
 */
package vip.artpanda.android.firmware

import kotlinx.coroutines.Job

private class ProbeReportedGuard(
    private val controller: FirmwareHotspotController,
    private val token: Long,
    private val target: FirmwareHotspotTarget,
    private val thisProbe: Job?,
) : suspend () -> Unit {
    override suspend fun invoke() {
        controller.guard(token, target, thisProbe)
    }
}
