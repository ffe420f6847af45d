/*
 * Wraps the device view model's projection-writes-blocked check as a no-argument Boolean function.
 */
package vip.artpanda.android.app

import vip.artpanda.android.projector.DeviceViewModel

internal class BeginProjectionWritesBlocked7(
    private val receiver: DeviceViewModel,
) : () -> Boolean {
    override fun invoke() = receiver.projectionWritesBlocked()
}
