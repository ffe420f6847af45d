package vip.artpanda.android.app

import vip.artpanda.android.projector.DeviceViewModel

/** Tells whether the device view model blocks projection writes. */
internal class DeviceWritesBlocked(private val receiver: DeviceViewModel) : () -> Boolean {
    /**
     * Asked on each call, so the answer follows the view model's state now.
     */
    override fun invoke(): Boolean = receiver.projectionWritesBlocked()
}
