/*
 * Supplies the current wall-clock time in milliseconds as a plain function.
 */
package vip.artpanda.android.projector

internal class R4WifiProvisioningCoordinatorClock : () -> Long {
    override fun invoke() = System.currentTimeMillis()
}
