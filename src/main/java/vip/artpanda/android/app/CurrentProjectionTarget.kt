/*
 * Exposes the account runtime's current projection target, or null, as a no-argument function.
 */
package vip.artpanda.android.app

import vip.artpanda.android.projection.ProjectionDeviceTarget

class CurrentProjectionTarget(private val runtime: AccountAppRuntime) : () -> ProjectionDeviceTarget? {
    override fun invoke() = runtime.currentTarget()
}
