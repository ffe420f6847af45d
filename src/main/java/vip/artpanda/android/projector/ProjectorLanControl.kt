package vip.artpanda.android.projector

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * LAN power and connection-QR operations on a saved projector. The target is revalidated through
 * `isCurrent` between every step, so a changed target aborts with [LanError.TARGET_CHANGED].
 */
class ProjectorLanControl(
    private val session: String,
    private val store: WifiDeviceStore,
    private val lan: ProjectorControlLan,
    private val phoneSsid: suspend () -> String?,
    private val candidates: () -> List<String>,
    private val elapsed: () -> Long,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val allowsTransientPowerTarget: Boolean = false,
) : LanPowerOperations {
    
    /**
     * isCurrent itself suspends, so cancellation is checked on both sides and a cancelled caller
     * never surfaces as TARGET_CHANGED.
     */
    private suspend fun requireCurrent(isCurrent: suspend () -> Boolean) {
        currentCoroutineContext().ensureActive()
        if (!isCurrent()) throw LanException(LanError.TARGET_CHANGED)
        currentCoroutineContext().ensureActive()
    }
    
    private suspend fun resolve(
        record: WifiDeviceRecord,
        scan: Boolean,
        isCurrent: suspend () -> Boolean,
    ): WifiDeviceRecord {
        requireCurrent(isCurrent)
        
        // A device missing from the store is used as given only when transient power targets are
        // allowed and the record is valid; otherwise it fails with INVALID_IDENTITY.
        val canonical = withContext(io) { store.forDevice(session, record.identity.deviceId) }
            ?: if (allowsTransientPowerTarget && record.valid) {
                record
            } else throw LanException(LanError.INVALID_IDENTITY)
        requireCurrent(isCurrent)
        
        // A phone SSID read taking longer than 3 s gives null, and resolution goes on without it.
        val ssid = withTimeoutOrNull(3_000) { phoneSsid() }
        requireCurrent(isCurrent)
        
        // With scan off, route recovery gets no local candidates and works from the stored record
        // only.
        val local = if (!scan) emptyList() else withContext(io) { candidates() }
        requireCurrent(isCurrent)
        
        val recovery = LanRouteRecovery(elapsed)
        return recovery.resolve(
            record = canonical,
            currentSsid = ssid,
            localCandidates = local,
            validate = { requireCurrent(isCurrent) },
            probe = lan::probeIdentity,
        )
    }
    

    
    private suspend fun verify(
        record: WifiDeviceRecord,
        isCurrent: suspend () -> Boolean,
    ) {
        requireCurrent(isCurrent)
        // On the hotspot gateway address the endpoint only proves identity while the phone is
        // joined to this device's hotspot; a timed-out SSID read is null and fails against a
        // non-null hotspot SSID.
        if (record.ipAddress == "192.168.68.1") {
            val ssid = withTimeoutOrNull(3_000) { phoneSsid() }
            requireCurrent(isCurrent)
            if (ssid != record.hotspotSsid) {
                throw LanException(LanError.HOTSPOT_NOT_CONNECTED)
            }
        }
        // Prove the current endpoint is still the exact resolved device before a live command.
        lan.identity(record.ipAddress, record.identity.deviceId)
        requireCurrent(isCurrent)
    }
    
    /** Reads the power state of the resolved device without scanning for local candidates. */
    override suspend fun inspectPower(
        record: WifiDeviceRecord,
        isCurrent: suspend () -> Boolean,
    ): LanPowerReadback {
        val target = resolve(record, scan = false, isCurrent = isCurrent)
        val state = lan.readPower(target.ipAddress)
        requireCurrent(isCurrent)
        // On the hotspot gateway address the reading only counts while the phone is still joined
        // to this device's hotspot.
        if (target.ipAddress == "192.168.68.1") {
            val ssid = withTimeoutOrNull(3_000) { phoneSsid() }
            requireCurrent(isCurrent)
            if (ssid != target.hotspotSsid) throw LanException(LanError.HOTSPOT_NOT_CONNECTED)
        }
        return LanPowerReadback(
            target,
            state.state.ready,
            state.state.networkOnline,
            state.reportedSsid,
        )
    }
    
    /** Power off a device: prepare Bluetooth, resolve and verify the target, then send the shutdown
     * command. A failed command is reported as unconfirmed unless the device was busy or its address
     * was invalid; a reply the shutdown policy does not accept is a rejection. */
    override suspend fun shutdown(
        record: WifiDeviceRecord,
        isCurrent: suspend () -> Boolean,
        prepareBluetooth: suspend (String) -> Unit,
    ): ShutdownResult {
        requireCurrent(isCurrent)
        
        // Bluetooth is prepared before any command can reach the projector.
        prepareBluetooth(record.identity.deviceId)
        requireCurrent(isCurrent)
        
        val target = resolve(record, scan = true, isCurrent = isCurrent)
        val runtime = lan.runtime(target.ipAddress)
        requireCurrent(isCurrent)
        if (!runtime.ready) {
            throw LanException(LanError.BUSY)
        }
        verify(target, isCurrent)
        
        val response = try {
            lan.command(LanCommandRequest(target.ipAddress, ProjectorLanCommand.SHUTDOWN))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A changed target takes precedence over the command outcome.
            requireCurrent(isCurrent)
            // BUSY and INVALID_ADDRESS mean the command was definitely not carried out, so they
            // propagate; any other failure leaves it unknown whether the device shut down.
            return when ((error as? LanException)?.kind) {
                LanError.BUSY, LanError.INVALID_ADDRESS -> throw error
                else -> ShutdownResult.UNCONFIRMED
            }
        }
        requireCurrent(isCurrent)
        if (!ProjectorShutdownPolicy.accepts(response)) {
            throw LanException(LanError.SHUTDOWN_REJECTED)
        }
        return ShutdownResult.SUBMITTED
    }
    
    /** Asks the resolved device to show its connection QR, waits until it reports the QR mode as
     * ready, then saves the resolved record and returns it. */
    suspend fun showConnectionQr(
        record: WifiDeviceRecord,
        isCurrent: suspend () -> Boolean,
    ): WifiDeviceRecord {
        val target = resolve(record, scan = true, isCurrent = isCurrent)
        verify(target, isCurrent)
        lan.runtime(target.ipAddress)
        requireCurrent(isCurrent)
        
        verify(target, isCurrent)
        // Wait up to 8 s for the device to report ready before sending the QR command.
        var runtime = lan.runtime(target.ipAddress)
        requireCurrent(isCurrent)
        val readyDeadline = elapsed() + 8_000
        // Polled every 150 ms, so the 8 s wait allows roughly 53 reads before giving up with BUSY.
        while (!runtime.ready && elapsed() < readyDeadline) {
            delay(150)
            requireCurrent(isCurrent)
            runtime = lan.runtime(target.ipAddress)
            requireCurrent(isCurrent)
        }
        if (!runtime.ready) throw LanException(LanError.BUSY)
        val command = ProjectorLanCommand.qrFor(target.ipAddress)
        verify(target, isCurrent)
        val response = lan.command(LanCommandRequest(target.ipAddress, command))
        requireCurrent(isCurrent)
        // Only a reply classified as submitted counts as accepted.
        if (ProjectorUploadReply.classify(response, "application/json") != ProjectorUploadReply.Submitted) {
            throw LanException(LanError.CONNECTION_PAGE_UNCONFIRMED)
        }
        // Give the device time to switch modes, then poll for up to 6 s until it reports the
        // command's mode as ready.
        delay(900)
        requireCurrent(isCurrent)
        val deadline = elapsed() + 6_000
        // The first read comes 900 ms after the command. The deadline is checked only after a
        // delay, so every read gets a chance to match; the total wait is about 6.9 s.
        while (true) {
            requireCurrent(isCurrent)
            val current = lan.runtime(target.ipAddress)
            requireCurrent(isCurrent)
            if (command.nativeMode == current.mode && current.ready) break
            delay(150)
            if (elapsed() >= deadline) throw LanException(LanError.CONNECTION_PAGE_UNCONFIRMED)
        }
        verify(target, isCurrent)
        // The record is saved only after a final identity check, and a refused save is reported as
        // a changed target.
        if (!withContext(io) { store.save(session, target) }) {
            throw LanException(LanError.TARGET_CHANGED)
        }
        requireCurrent(isCurrent)
        return target
    }
}
