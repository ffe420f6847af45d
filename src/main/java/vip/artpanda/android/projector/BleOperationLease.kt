/*
 * Holds a single owner id under the object's lock. Acquire refuses while either blocker returns
 * true, and release clears only a matching owner.
 */
package vip.artpanda.android.projector

/** Allows only one Bluetooth operation to own the lease at a time. */
class BleOperationLease(
    private val writesBlocked: () -> Boolean = { false },
) {
    private var owner: String? = null
    private var additionalBlocker: () -> Boolean = { false }

    @Synchronized
    fun blockWritesWhen(blocker: () -> Boolean) {
        additionalBlocker = blocker
    }

    @Synchronized
    internal fun isOwnedBy(id: String): Boolean = owner == id

    @Synchronized
    fun acquire(id: String): Boolean {
        if (writesBlocked() || additionalBlocker()) return false
        // Acquiring again with the current owner's id succeeds, so the same id can acquire
        // repeatedly.
        if (owner == null || owner == id) {
            owner = id
            return true
        }
        return false
    }

    // Unlike acquire, this ignores both write blockers, so a device-info read can take the lease
    // while writes are blocked.
    @Synchronized
    internal fun acquireDeviceInfoRead(id: String): Boolean {
        if (owner != null && owner != id) return false
        owner = id
        return true
    }

    @Synchronized
    fun release(id: String) {
        if (owner == id) owner = null
    }

    val inUse: Boolean
        @Synchronized get() = owner != null

    companion object {
        val shared = BleOperationLease()
    }
}
