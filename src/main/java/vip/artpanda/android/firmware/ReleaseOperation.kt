/*
 * Callable wrapper that has the controller's store release one operation; the UUID must be
 * non-null when invoked, or the !! throws NullPointerException.
 */
package vip.artpanda.android.firmware

import java.util.UUID

internal class ReleaseOperation(
    private val controller: FirmwareHotspotController,
    private val operation: UUID?,
) {
    suspend operator fun invoke() {
        controller.store.release(operation!!)
    }
}
