/*
 * Supplies current system time in epoch milliseconds as a function.
 */
package vip.artpanda.android.projector

internal object DeviceCoordinatorWallClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
