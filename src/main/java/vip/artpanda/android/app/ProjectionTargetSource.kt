/*
 * Exposes the runtime's current projection target as a function that may return null.
 */
package vip.artpanda.android.app

import vip.artpanda.android.projection.ProjectionDeviceTarget

/** Reads the current projection target. */
internal class ProjectionTargetSource(private val receiver: AccountAppRuntime) :
    () -> ProjectionDeviceTarget? {
    override fun invoke(): ProjectionDeviceTarget? = receiver.currentTarget()
}
