/*
 * Reads and changes a projector's projection mode over the local network, while checking that the
 * phone stays on one Wi‑Fi snapshot and that the caller still owns the operation. read takes the
 * current Wi‑Fi snapshot and passes it to inspect. inspect reads the identity, then the mode, then
 * the identity again, and runs guard between each step. switch takes an earlier readback as proof,
 * inspects again, sends the command, then polls inspect until the target mode is read back. Every
 * guard call checks the current lambda, so losing ownership stops the work at the next check.
 */
package vip.artpanda.android.projector

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout
import vip.artpanda.android.projection.ProjectionWifiSnapshot

internal class ProjectorProjectionModeOperations(
    private val lan: ProjectorProjectionModeLan?,
    private val network: () -> ProjectionWifiSnapshot,
    private val writesBlocked: () -> Boolean
) : ProjectionModeOperations {
    /**
     * Any exception from the network supplier becomes null, and null never equals a snapshot, so
     * matchesNetwork and guard treat an unreadable network as a change.
     */
    private fun wifi(): ProjectionWifiSnapshot? = runCatching(network).getOrNull()

    override fun matchesNetwork(proof: ProjectionModeReadback): Boolean = wifi() == proof.network

    /**
     * Loss of ownership is thrown as a CancellationException rather than a
     * ProjectionModeException, so the catch blocks in switch rethrow it instead of retrying.
     */
    private suspend fun guard(expected: ProjectionWifiSnapshot, current: () -> Boolean) {
        currentCoroutineContext().ensureActive()
        if (!current()) throw CancellationException("Projection mode owner changed")
        if (wifi() != expected) throw ProjectionModeException(ProjectionModeFailure.TARGET_CHANGED)
    }

    private suspend fun inspect(
        record: WifiDeviceRecord,
        expected: ProjectionWifiSnapshot,
        current: () -> Boolean
    ): ProjectionModeReadback {
        guard(expected, current)
        if (!record.valid) throw ProjectionModeException(ProjectionModeFailure.TARGET_CHANGED)
        if (!expected.contains(record.ipAddress)) {
            throw ProjectionModeException(ProjectionModeFailure.WIFI_REQUIRED)
        }
        val api = lan ?: throw ProjectionModeException(ProjectionModeFailure.UNSUPPORTED)
        // Each LAN query is limited to 5 s; a timeout leaves inspect as a
        // TimeoutCancellationException.
        val identity = withTimeout(lanQueryTimeoutMs) {
            api.identity(record.ipAddress, record.identity.deviceId)
        }
        guard(expected, current)
        if (!identity.matches(record.identity.deviceId)) {
            throw ProjectionModeException(ProjectionModeFailure.TARGET_CHANGED)
        }
        val snapshot = withTimeout(lanQueryTimeoutMs) { api.projectionMode(record.ipAddress) }
        guard(expected, current)
        // The identity is read again after the mode query. If it differs from the first reading,
        // the mode may belong to a different device, so the readback is rejected.
        val afterIdentity = withTimeout(lanQueryTimeoutMs) {
            api.identity(record.ipAddress, record.identity.deviceId)
        }
        guard(expected, current)
        if (afterIdentity != identity) {
            throw ProjectionModeException(ProjectionModeFailure.TARGET_CHANGED)
        }
        // The returned record carries the freshly read identity, and the readback keeps the
        // network it was taken on.
        return ProjectionModeReadback(record.copy(identity = identity), expected, snapshot)
    }

    override suspend fun read(
        record: WifiDeviceRecord,
        current: () -> Boolean
    ): ProjectionModeReadback {
        val snapshot = wifi() ?: throw ProjectionModeException(ProjectionModeFailure.WIFI_REQUIRED)
        return inspect(record, snapshot, current)
    }

    override suspend fun switch(
        proof: ProjectionModeReadback,
        target: ProjectorProjectionMode,
        current: () -> Boolean
    ): ProjectionModeReadback {
        guard(proof.network, current)
        if (writesBlocked()) throw ProjectionModeException(ProjectionModeFailure.BUSY)
        // This fresh inspection replaces the proof's possibly stale snapshot, and the build must
        // still match the proof's build.
        val before = inspect(proof.record, proof.network, current)
        if (before.snapshot.build != proof.snapshot.build) {
            throw ProjectionModeException(ProjectionModeFailure.TARGET_CHANGED)
        }
        // If the device is already in the target mode, the fresh readback is returned and no
        // command is sent.
        if (before.snapshot.mode == target) return before
        guard(proof.network, current)
        // writesBlocked is checked again because the inspection above can take up to three 5 s
        // queries.
        if (writesBlocked()) throw ProjectionModeException(ProjectionModeFailure.BUSY)
        val acknowledgement = try {
            withTimeout(lanCommandTimeoutMs) {
                // lan is non-null here because inspect already threw UNSUPPORTED when it was null.
                lan!!.setProjectionMode(before.record.ipAddress, target)
            }
        } catch (exception: TimeoutCancellationException) {
            ProjectionModeAcknowledgement.UNKNOWN
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // Only a LanException of kind BUSY or INVALID_ADDRESS aborts as BUSY; any other
            // failure goes on to polling.
            when ((exception as? LanException)?.kind) {
                LanError.BUSY, LanError.INVALID_ADDRESS -> {
                    throw ProjectionModeException(ProjectionModeFailure.BUSY)
                }
                else -> ProjectionModeAcknowledgement.UNKNOWN
            }
        }
        guard(proof.network, current)
        if (acknowledgement == ProjectionModeAcknowledgement.BUSY) {
            throw ProjectionModeException(ProjectionModeFailure.BUSY)
        }
        // Poll the projector until the requested mode is read back or the attempts run out.
        for (delayMs in longArrayOf(150, 500, 500)) {
            // Waits of 150, 500 and 500 ms give three readbacks about 1.15 s apart in total, plus
            // query time.
            delay(delayMs)
            guard(proof.network, current)
            // A read that times out or fails with another error becomes null, and the next attempt
            // runs. Errors that mean a different device, or no LAN support, end the switch.
            val readback = try {
                inspect(before.record, proof.network, current)
            } catch (exception: TimeoutCancellationException) {
                null
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: ProjectionModeException) {
                if (exception.kind == ProjectionModeFailure.TARGET_CHANGED ||
                    exception.kind == ProjectionModeFailure.UNSUPPORTED
                ) {
                    throw exception
                }
                null
            } catch (exception: LanException) {
                if (exception.kind == LanError.IDENTITY_MISMATCH ||
                    exception.kind == LanError.INVALID_IDENTITY ||
                    exception.kind == LanError.TARGET_CHANGED
                ) {
                    throw exception
                }
                null
            } catch (exception: Exception) {
                null
            }
            guard(proof.network, current)
            // A build change after the command counts as a different target.
            if (readback != null && readback.snapshot.build != before.snapshot.build) {
                throw ProjectionModeException(ProjectionModeFailure.TARGET_CHANGED)
            }
            if (readback != null && readback.snapshot.mode == target) return readback
        }
        // This is reached only after all three attempts fail to read the target mode, so the
        // command may or may not have taken effect.
        throw ProjectionModeException(ProjectionModeFailure.UNCONFIRMED)
    }

    private companion object {
        const val lanQueryTimeoutMs = 5000L
        const val lanCommandTimeoutMs = 5000L
    }
}
