/*
 * Acquires the given operation in the controller's store when run as a suspend CoroutineScope
 * block.
 */
package vip.artpanda.android.firmware

import java.util.UUID
import kotlinx.coroutines.CoroutineScope

internal class StartOperationAcquire(
    private val controller: FirmwareHotspotController,
    private val operation: UUID?,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The operation field is nullable, but here it is asserted non-null, so a null throws
        // NullPointerException.
        controller.store.acquire(operation!!)
    }
}
