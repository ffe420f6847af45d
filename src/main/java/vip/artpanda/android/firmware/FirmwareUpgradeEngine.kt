/*
 * Runs one firmware upgrade from device check through upload to a readback that confirms the new
 * version, with all device, network and clock access supplied through Effects. install checks the
 * device and the offered release, downloads and validates the package, re-reads the device,
 * records an attempt in the session store, uploads, then hands off to monitor. Every phase change
 * and progress value goes through a Reporter that stops forwarding once install ends. The store is
 * acquired and released per operationId around the whole run.
 */
package vip.artpanda.android.firmware

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

class FirmwareUpgradeEngine(
    private val store: FirmwareUpgradeSession,
) {
    data class Effects(
        val readDevice: suspend () -> FirmwareDevice,
        val checkRelease: suspend (FirmwareDevice) -> FirmwareAvailability,
        val download: suspend (FirmwareRelease, (Double) -> Unit) -> ByteArray,
        val validate: suspend (ByteArray, FirmwareRelease, FirmwareDevice) -> Unit,
        val upload: suspend (ByteArray, FirmwareDevice, (Double) -> Unit) -> Unit,
        val report: (FirmwareUpgradePhase) -> Unit,
        val pause: suspend () -> Unit = { delay(1_000) },
        val now: () -> Long = { System.currentTimeMillis() },
        val readbackTimeoutMs: Long = 300_000L,
    )
    /**
     * Held for the whole of install, so a second concurrent call returns at once without reporting
     * anything.
     */
    private val running = Mutex()

    suspend fun install(
        initial: FirmwareDevice,
        offered: FirmwareRelease,
        accountId: String,
        operationId: java.util.UUID,
        effects: Effects,
    ) {
        if (!running.tryLock()) return
        val reporter = Reporter(effects.report)
        try {
            withContext(Dispatchers.IO) { store.acquire(operationId) }
            reporter.publish(FirmwareUpgradePhase.Checking)
            currentCoroutineContext().ensureActive()
            val source = effects.readDevice()
            requireSource(initial, source)
            val availability = effects.checkRelease(source)
            val release = (availability as? FirmwareAvailability.Available)?.release
            // The release must be Available, equal to the offered one, and have a webBuild equal
            // to reportedVersion ignoring case; for example, a webBuild of "V2" matches a
            // reportedVersion of "v2".
            if (release == null || release != offered || release.webBuild == null ||
                !release.webBuild.equals(release.reportedVersion, ignoreCase = true)) {
                throw FirmwareUpgradeException(FirmwareUpgradeFailure.RELEASE_CHANGED)
            }
            reporter.publish(FirmwareUpgradePhase.Downloading(0.0))
            // Progress goes through the reporter, which ignores it unless the current phase is
            // still Downloading.
            val bytes = effects.download(release) { reporter.progress(true, it) }
            currentCoroutineContext().ensureActive()
            reporter.publish(FirmwareUpgradePhase.Validating)
            effects.validate(bytes, release, source)
            currentCoroutineContext().ensureActive()
            // The device is read again after validation so that a change during the download stops
            // the run before anything is recorded or sent.
            val confirmed = effects.readDevice()
            requireSource(source, confirmed)
            currentCoroutineContext().ensureActive()
            val attempt = FirmwareUpgradeAttempt(
                id = java.util.UUID.randomUUID().toString(),
                accountId = accountId,
                deviceId = confirmed.firmware.identity.deviceId,
                chip = confirmed.chip,
                layout = confirmed.layout ?: throw FirmwareUpgradeException(FirmwareUpgradeFailure.DEVICE_CHANGED),
                ipAddress = confirmed.ipAddress,
                sourceVersion = confirmed.firmware.version,
                targetVersion = release.reportedVersion,
                targetWebBuild = release.webBuild,
                packageSha256 = release.packageInfo.sha256,
                submittedAtMillis = effects.now(),
            )
            // The attempt is stored before the upload starts, so the outer catch can tell a sent
            // package from an unsent one.
            withContext(Dispatchers.IO) { store.record(attempt, operationId) }
            reporter.publish(FirmwareUpgradePhase.Uploading(0.0))
            try {
                currentCoroutineContext().ensureActive()
                effects.upload(bytes, confirmed) { reporter.progress(false, it) }
            } catch (error: Exception) {
                // Only a rejection ends the attempt here; any other upload error falls through to the readback.
                if (error is FirmwareUpgradeException && error.kind == FirmwareUpgradeFailure.REJECTED) {
                    // A REJECTED error finishes the attempt and ends install here; the finally
                    // block still releases the store and the lock.
                    withContext(Dispatchers.IO) { store.finish(attempt) }
                    reporter.publish(FirmwareUpgradePhase.Failed(error.kind.description))
                    return
                }
            }
            monitor(attempt, effects, reporter)
        } catch (error: Exception) {
            // A non-null submittedFor result means an attempt was recorded, so the outcome is
            // reported as unconfirmed rather than as a failure.
            val submitted = store.submittedFor(operationId) != null
            reporter.publish(
                if (submitted) FirmwareUpgradePhase.Unconfirmed(UNCONFIRMED)
                else FirmwareUpgradePhase.Failed(error.message())
            )
        } finally {
            // Closing the reporter first drops any progress callbacks that effects deliver later.
            // Releasing under NonCancellable lets the store release run even when the coroutine
            // was cancelled.
            reporter.close()
            withContext(NonCancellable + Dispatchers.IO) { store.release(operationId) }
            running.unlock()
        }
    }

    private suspend fun monitor(
        checkpoint: FirmwareUpgradeAttempt,
        effects: Effects,
        reporter: Reporter,
    ) {
        reporter.publish(FirmwareUpgradePhase.Waiting)
        // With the default readbackTimeoutMs of 300_000, readback continues for up to five
        // minutes.
        val deadline = effects.now() + effects.readbackTimeoutMs
        var stable = 0
        while (effects.now() < deadline && currentCoroutineContext().isActive) {
            try {
                val device = effects.readDevice()
                currentCoroutineContext().ensureActive()
                // A readback passes only after two matching reads in a row. For example, the
                // sequence match, error, match, match completes on the fourth read.
                stable = if (checkpoint.matches(device, afterRestart = true)) stable + 1 else 0
                if (stable >= 2) {
                    withContext(Dispatchers.IO) { store.finish(checkpoint) }
                    reporter.publish(FirmwareUpgradePhase.Completed(checkpoint.targetVersion))
                    return
                }
            } catch (error: Exception) {
                // A failed read, including a CancellationException from ensureActive, resets the
                // count of consecutive matches.
                stable = 0
            }
            try {
                effects.pause()
            } catch (error: Exception) {
                // A failed pause, such as a delay cancelled with the coroutine, stops polling and
                // reports the result as unconfirmed.
                break
            }
        }
        reporter.publish(FirmwareUpgradePhase.Unconfirmed(UNCONFIRMED))
    }

/**
 * The firmware, chip and layout must equal the first reading and the device must be online, or
 * DEVICE_CHANGED is thrown. Readiness is checked only after that, so a changed device is never
 * reported as NOT_READY.
 */
private fun requireSource(first: FirmwareDevice, current: FirmwareDevice) {
    if (first.firmware != current.firmware ||
            first.chip != current.chip ||
            first.layout != current.layout ||
            !current.networkOnline
        ) {
            throw FirmwareUpgradeException(FirmwareUpgradeFailure.DEVICE_CHANGED)
        }
        if (!current.ready) throw FirmwareUpgradeException(FirmwareUpgradeFailure.NOT_READY)
    }

    /**
     * Turns an exception into user-facing text, and the first matching branch wins. Cancellation
     * gets fixed text, because the outer catch reaches this only when no attempt is recorded.
     */
    private fun Exception.message(): String = when (this) {
        is FirmwareUpgradeException -> kind.description
        is FirmwarePackageException -> kind.description
        is FirmwareException -> message.orEmpty()
        is CancellationException -> "升级已停止，尚未向设备发送固件。"
        else -> "暂时无法完成升级，请重新检查。"
    }

    /**
     * Keeps the last published phase so that progress updates can be matched to it. All methods
     * lock the same monitor, so progress can call publish while holding it.
     */
    private class Reporter(private val report: (FirmwareUpgradePhase) -> Unit) {
        private var active = true
        private var phase: FirmwareUpgradePhase = FirmwareUpgradePhase.Idle

        @Synchronized
        fun publish(value: FirmwareUpgradePhase) {
            if (active) {
                phase = value
                report(value)
            }
        }

        @Synchronized
        fun progress(download: Boolean, value: Double) {
            // Non-finite values are dropped and the rest are clamped, so a progress value of 1.2
            // is published as 1.0.
            if (active && value.isFinite()) {
                if (download && phase is FirmwareUpgradePhase.Downloading) {
                    publish(FirmwareUpgradePhase.Downloading(value.coerceIn(0.0, 1.0)))
                }
                if (!download && phase is FirmwareUpgradePhase.Uploading) {
                    publish(FirmwareUpgradePhase.Uploading(value.coerceIn(0.0, 1.0)))
                }
            }
        }

        @Synchronized
        fun close() {
            active = false
        }
    }

    private companion object {
        const val UNCONFIRMED = "暂未确认升级结果，请保持设备通电并重新连接 Wi-Fi 后检查。"
    }
}
