/*
 * Has the recovery check the isCurrent predicate, then runs the block on the operation and returns
 * its result.
 */
package vip.artpanda.android.projector

internal class ReadOnlyStep(
    private val recovery: SavedWifiRecovery,
    private val isCurrent: suspend () -> Boolean,
    private val block: suspend BleOperation.() -> Any?
) {
    suspend operator fun invoke(operation: BleOperation): Any? {
        recovery.check(isCurrent)
        return operation.block()
    }
}
