/*
 * Removes saved Wi-Fi networks from a projector over the LAN for one session and account, and
 * stops as soon as the target is no longer current. clear takes a lock that does not wait, then
 * clearOwned loads the stored device record, prepares Bluetooth and builds effect callbacks that
 * WifiRemovalWorkflow drives. If a stored ticket passes its current check, the run resumes the
 * final step; otherwise the route is recovered from the phone's SSID and the full clear runs. On
 * success the ticket and the device record are both removed. deactivate clears a shared volatile
 * flag that every currency check reads.
 */
package vip.artpanda.android.projector

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex

internal class ProjectorWifiRemoval(
    private val session: String,
    private val account: String,
    private val devices: WifiDeviceStore,
    private val tickets: WifiRemovalStore,
    private val lan: ProjectorWifiRemovalLan,
    private val phoneSsid: suspend () -> String?,
    private val elapsed: () -> Long,
    private val wallClock: () -> Long = { System.currentTimeMillis() },
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val writesBlocked: () -> Boolean = { false },
) : WifiRemovalOperations {
    // Held for a whole clear; because clear uses tryLock, an overlapping call fails at once with
    // BUSY instead of queueing.
    private val mutex = Mutex()
    // Written by deactivate, possibly from another thread, and read by every checkCurrent; once it
    // is false, each later check throws TARGET_CHANGED.
    @Volatile
    private var active = true

    init {
        // Registers the session and account with the ticket store when the object is built;
        // deactivate makes the matching tickets.deactivate call.
        tickets.activate(session, account)
    }

    override suspend fun clear(
        record: WifiDeviceRecord,
        isCurrent: suspend () -> Boolean,
        prepareBluetooth: suspend (String) -> Unit,
        confirmBluetoothAP: suspend (String) -> Boolean,
        progress: (current: Int, total: Int) -> Unit,
    ) {
        if (!mutex.tryLock()) throw WifiRemovalException(WifiRemovalFailure.BUSY)
        try {
            clearOwned(record, isCurrent, prepareBluetooth, confirmBluetoothAP, progress)
        } finally {
            mutex.unlock()
        }
    }

    private suspend fun clearOwned(
        record: WifiDeviceRecord,
        isCurrent: suspend () -> Boolean,
        prepareBluetooth: suspend (String) -> Unit,
        confirmBluetoothAP: suspend (String) -> Boolean,
        progress: (current: Int, total: Int) -> Unit,
    ) {
        checkCurrent(isCurrent)
        // From here on the device id and IP come from the stored record, not the caller's copy; a
        // null lookup ends the run with MISSING_RECORD.
        val canonical = checked(isCurrent) {
            withContext(io) { devices.forDevice(session, record.identity.deviceId) }
        } ?: throw WifiRemovalException(WifiRemovalFailure.MISSING_RECORD)
        val deviceId = canonical.identity.deviceId
        checked(isCurrent) { prepareBluetooth(deviceId) }
        // A var because the lambdas below capture it: a resume uses the stored IP, and the full
        // run uses the address that route recovery found.
        var rememberedIP = canonical.ipAddress
        val effects = WifiRemovalEffects(
            read = {
                checked(isCurrent) {
                    // The identity probe is given a 1200 ms limit and must name this device before
                    // a snapshot is taken.
                    val identity = lan.probeIdentity(rememberedIP, 1200L)
                    checkCurrent(isCurrent)
                    if (!identity.matches(deviceId)) throw LanException(LanError.IDENTITY_MISMATCH)
                    lan.removalSnapshot(rememberedIP)
                }
            },
            networks = { snapshot -> checked(isCurrent) { lan.savedNetworks(rememberedIP, snapshot) } },
            status = { network -> checked(isCurrent) { lan.forgetStatus(rememberedIP, network) } },
            forget = { network ->
                checked(isCurrent) {
                    lan.identity(rememberedIP, deviceId)
                    // Re-checked after the identity call and before the forget request is sent.
                    checkCurrent(isCurrent)
                    lan.forget(LanForgetRequest(rememberedIP, network))
                }
            },
            confirmBluetoothAP = { checked(isCurrent) { confirmBluetoothAP(deviceId) } },
            acceptedFinalRequest = { count ->
                checked(isCurrent) {
                    // Stamps wall-clock time and the accepted count, so a later run can check the
                    // ticket with current and resume the final step.
                    val ticket = WifiRemovalTicket(account, deviceId, wallClock(), count)
                    // A ticket that cannot be saved is reported as a changed target.
                    if (!withContext(io) { tickets.save(session, ticket) }) {
                        throw LanException(LanError.TARGET_CHANGED)
                    }
                }
            },
            progress = progress,
            now = elapsed,
        )
        val ticket = checked(isCurrent) { withContext(io) { tickets.load(session, deviceId) } }
        // A still-valid ticket resumes the last run; a changed network falls back to a fresh run.
        val resumed = if (ticket?.current(account, deviceId, wallClock()) == true) {
            try {
                WifiRemovalWorkflow.resumeFinal(effects)
                checkCurrent(isCurrent)
                checked(isCurrent) {
                    withContext(io) {
                        tickets.clear(session, deviceId)
                        devices.forget(session, deviceId)
                    }
                }
                true
            } catch (error: WifiRemovalException) {
                if (error.kind == WifiRemovalFailure.NETWORK_CHANGED) false else throw error
            }
        } else {
            false
        }
        if (resumed) return

        // A fresh run first discards any stored ticket for this device.
        checked(isCurrent) { withContext(io) { tickets.clear(session, deviceId) } }
        // If the phone SSID lookup takes longer than 3000 ms, the result is null and route
        // recovery receives that null.
        val phoneNetwork = checked(isCurrent) { withTimeoutOrNull(3_000) { phoneSsid() } }
        val route = try {
            LanRouteRecovery(elapsed).resolve(
                record = canonical,
                currentSsid = phoneNetwork,
                localCandidates = emptyList(),
                validate = { checkCurrent(isCurrent) },
                probe = lan::probeIdentity,
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown unchanged so the general catch below does not turn it into
            // NOT_CONNECTED.
            throw error
        } catch (error: Exception) {
            checkCurrent(isCurrent)
            val lanError = error as? LanException
            // Identity mismatch and target change keep their own error; any other failure to
            // resolve a route becomes NOT_CONNECTED.
            if (lanError?.kind == LanError.IDENTITY_MISMATCH || lanError?.kind == LanError.TARGET_CHANGED) throw error
            throw WifiRemovalException(WifiRemovalFailure.NOT_CONNECTED)
        }
        rememberedIP = route.ipAddress
        WifiRemovalWorkflow.clearAll(effects)
        checkCurrent(isCurrent)
        checked(isCurrent) {
            withContext(io) {
                tickets.clear(session, deviceId)
                devices.forget(session, deviceId)
            }
        }
    }

    private suspend fun checkCurrent(isCurrent: suspend () -> Boolean) {
        currentCoroutineContext().ensureActive()
        // active is read both before and after isCurrent because isCurrent suspends and deactivate
        // may run in the meantime.
        if (!active || !isCurrent() || !active) throw LanException(LanError.TARGET_CHANGED)
        currentCoroutineContext().ensureActive()
        // Blocked writes are reported as BUSY, separate from TARGET_CHANGED.
        if (writesBlocked()) throw WifiRemovalException(WifiRemovalFailure.BUSY)
    }

    // Runs the action between two currency checks.
    private suspend fun <T> checked(isCurrent: suspend () -> Boolean, action: suspend () -> T): T {
        checkCurrent(isCurrent)
        // The check after the action throws away a result produced while the target changed or the
        // job was cancelled.
        return action().also { checkCurrent(isCurrent) }
    }

    // Any clear in progress fails at its next check, and the ticket store is told to deactivate
    // this session.
    fun deactivate() {
        active = false
        tickets.deactivate(session)
    }
}
