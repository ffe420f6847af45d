/*
 * Callable wrapper that hands shutdown preparation for a device address to the view model.
 */
package vip.artpanda.android.projector

internal class ShutdownPreparer(
    private val model: DeviceViewModel,
) {
    suspend operator fun invoke(address: String): Unit =
        model.prepareShutdown(address)
}
