/*
 * Tracks one in-flight firmware upgrade. acquire claims an operation id, record attaches a single
 * submitted attempt to it, finish clears that attempt, and release drops both. Each successful
 * change bumps a counter published through changes, so observers can react. All state reads and
 * writes are synchronized on the instance, so blocksDeviceWrites and currentAttempt see consistent
 * values. Construction also removes leftover pending files from the legacy directory.
 */
package vip.artpanda.android.firmware

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class FirmwareUpgradeSession(legacyDirectory: File) {
    /**
     * This counter only grows. Its value carries no meaning beyond signalling that state changed,
     * because a StateFlow skips equal consecutive values.
     */
    private val mutableChanges = MutableStateFlow(0L)
    val changes: StateFlow<Long> = mutableChanges.asStateFlow()
    val blocksDeviceWrites: Boolean
        @Synchronized get() = operation != null
    private var operation: UUID? = null
    private var submitted: FirmwareUpgradeAttempt? = null

    init {
        // Delete stale pending files left in the legacy directory.
        if (Files.isDirectory(legacyDirectory.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            legacyDirectory.listFiles()
                ?.filter { file ->
                    file.name == "pending.json" ||
                        file.name.matches(Regex("pending-[A-Za-z0-9-]+[.]new"))
                }
                ?.filter { file -> Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS) }
                ?.forEach { file -> runCatching { Files.deleteIfExists(file.toPath()) } }
        }
    }

    @Synchronized
    fun currentAttempt(): FirmwareUpgradeAttempt? = submitted

    @Synchronized
    fun acquire(id: UUID) {
        // A second acquire fails while any operation is held, even when it uses the same id.
        if (operation != null) throw FirmwareUpgradeException(FirmwareUpgradeFailure.IN_PROGRESS)
        operation = id
        mutableChanges.value += 1
    }

    @Synchronized
    fun record(attempt: FirmwareUpgradeAttempt, operationId: UUID) {
        // The caller must still own the operation, no attempt may be recorded yet, and the attempt
        // must be valid. Every failure is reported as IN_PROGRESS.
        if (operation != operationId || submitted != null || !attempt.valid) {
            throw FirmwareUpgradeException(FirmwareUpgradeFailure.IN_PROGRESS)
        }
        submitted = attempt
        mutableChanges.value += 1
    }

    @Synchronized
    fun submittedFor(id: UUID): FirmwareUpgradeAttempt? =
        submitted.takeIf { operation == id }

    @Synchronized
    fun finish(attempt: FirmwareUpgradeAttempt) {
        // Matching is by attempt id only, and the operation stays held until release.
        if (submitted?.id != attempt.id) {
            throw FirmwareUpgradeException(FirmwareUpgradeFailure.IN_PROGRESS)
        }
        submitted = null
        mutableChanges.value += 1
    }

    @Synchronized
    fun release(id: UUID) {
        // A release with a stale id is a silent no-op, so cleanup paths can call it
        // unconditionally.
        if (operation == id) {
            operation = null
            submitted = null
            mutableChanges.value += 1
        }
    }
}
