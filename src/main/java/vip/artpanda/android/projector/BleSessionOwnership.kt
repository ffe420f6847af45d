/*
 * Grants exclusive BLE access per lease by storing a Reservation in the coroutine context, so
 * nested calls reuse the enclosing reservation instead of acquiring the lease again. session
 * acquires the lease under a random id, runs the block with the reservation in context, then
 * deactivates it and releases the lease. operation adds a per-reservation mutex so blocks within
 * one session never overlap. deviceInfoRead and firmwareNetworkRead put a marker in the context
 * that requireAllowedFrame checks to limit which frames may be sent.
 */
package vip.artpanda.android.projector

import java.util.UUID
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

object BleSessionOwnership {
    suspend fun <T> session(
        lease: BleOperationLease = BleOperationLease.shared,
        block: suspend () -> T,
    ): T {
        currentCoroutineContext().ensureActive()
        // A nested session runs inside the reservation of the enclosing one.
        val inherited = currentCoroutineContext()[Reservation]
        if (inherited != null) {
            // A nested call naming a different lease fails instead of acquiring a second one.
            if (inherited.lease !== lease) {
                throw BleBusyException()
            }
            inherited.requireActive()
            return block()
        }

        val reservation = Reservation(lease, UUID.randomUUID().toString())
        // The marker set by deviceInfoRead or firmwareNetworkRead selects the lease's separate
        // device-info acquire path.
        val acquired = if (currentCoroutineContext()[DeviceInfoRead] != null) {
            lease.acquireDeviceInfoRead(reservation.id)
        } else {
            lease.acquire(reservation.id)
        }
        if (!acquired) {
            throw BleBusyException()
        }
        try {
            return withContext(reservation) { block() }
        } finally {
            // Clearing active before release makes requireActive fail for any code still holding
            // this reservation, such as coroutines that outlive the block.
            reservation.active = false
            lease.release(reservation.id)
        }
    }

    suspend fun <T> deviceInfoRead(
        lease: BleOperationLease = BleOperationLease.shared,
        block: suspend () -> T,
    ): T = withContext(DeviceInfoRead(allowWifiStatus = false)) {
        session(lease, block)
    }

    suspend fun <T> firmwareNetworkRead(
        lease: BleOperationLease = BleOperationLease.shared,
        block: suspend () -> T,
    ): T = withContext(DeviceInfoRead(allowWifiStatus = true)) {
        session(lease, block)
    }

    suspend fun <T> operation(
        lease: BleOperationLease = BleOperationLease.shared,
        block: suspend () -> T,
    ): T = session(lease) {
        val reservation = currentCoroutineContext()[Reservation]!!
        reservation.requireActive()
        // Only one operation may run at a time within a session.
        if (!reservation.operation.tryLock()) {
            throw BleBusyException()
        }
        try {
            // Checked again once the lock is held, so the block starts only while the coroutine is
            // active and the lease is still owned by this id.
            currentCoroutineContext().ensureActive()
            reservation.requireActive()
            block()
        } finally {
            reservation.operation.unlock()
        }
    }

    private class Reservation(
        val lease: BleOperationLease,
        val id: String,
    ) : AbstractCoroutineContextElement(Key) {
        @Volatile var active: Boolean = true
        val operation = Mutex()

        fun requireActive() {
            // A reservation whose lease now belongs to another id is rejected even while active is
            // still true.
            if (!active || !lease.isOwnedBy(id)) {
                throw BleBusyException()
            }
        }

        companion object Key : CoroutineContext.Key<Reservation>
    }

    private class DeviceInfoRead(val allowWifiStatus: Boolean) :
        AbstractCoroutineContextElement(Key) {

        companion object Key : CoroutineContext.Key<DeviceInfoRead>
    }

    // During a device info read only the device info request (and, if allowed,
    // the Wi-Fi capabilities/status requests) may be sent.
    internal suspend fun requireAllowedFrame(bytes: ByteArray) {
        // Outside a device info or firmware network read, every frame is allowed.
        val read = currentCoroutineContext()[DeviceInfoRead] ?: return
        if (bytes.size < 9) {
            throw BleBusyException()
        }
        // Bytes 4 and 5 form a big-endian sequence, e.g. 0x01 and 0x02 give 258.
        val sequence = ((bytes[4].unsigned() shl 8) or bytes[5].unsigned())
        // The request is rebuilt with the frame's own sequence, so only an exact byte match
        // passes.
        val deviceInfo = ProjectorProtocol.deviceInfoRequest(sequence)
        if (bytes.contentEquals(deviceInfo)) {
            return
        }
        if (read.allowWifiStatus) {
            val allowed = listOf(
                WifiApiProtocol.Operation.CAPABILITIES,
                WifiApiProtocol.Operation.STATUS,
            ).any { bytes.contentEquals(WifiApiProtocol.request(it, sequence = sequence)) }
            if (allowed) {
                return
            }
        }
        throw BleBusyException()
    }
}
