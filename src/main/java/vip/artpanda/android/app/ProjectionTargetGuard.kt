/*
 * Checks before a projection write that the session ticket is current, that the current target has
 * the expected device id and that device writes are unblocked, throwing otherwise.
 */
package vip.artpanda.android.app

import vip.artpanda.android.projection.ProjectionDeviceTarget
import vip.artpanda.android.projector.LanError
import vip.artpanda.android.projector.LanException

class ProjectionTargetGuard(private val runtime: AccountAppRuntime) : suspend (ProjectionDeviceTarget) -> Unit {
    override suspend fun invoke(expected: ProjectionDeviceTarget) {
        runtime.ticket.requireCurrent()
        val current = runtime.currentTarget()
        // A missing current target gives a null id and so fails this check.
        if (current?.deviceId != expected.deviceId) throw LanException(LanError.TARGET_CHANGED)
        if (runtime.devices.projectionWritesBlocked()) throw LanException(LanError.BUSY)
    }
}
