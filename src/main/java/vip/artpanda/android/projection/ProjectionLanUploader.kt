/*
 * Uploads a JPEG frame to a projector over the local network and waits until the projector reports
 * that frame as shown. Each network call through the wire is bracketed by checks that the uploader
 * is still alive, its owner is still current, the selected device is unchanged and writes are not
 * blocked. The upload verifies identity and polls runtime state until ready, optionally repairing
 * the route once. It then posts the image, classifies the reply and polls until the new sequence
 * and frame hash appear. Only one upload runs at a time, and close makes every later check fail.
 */
package vip.artpanda.android.projection

import java.io.Closeable
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull
import vip.artpanda.android.projector.LanError
import vip.artpanda.android.projector.LanException
import vip.artpanda.android.projector.ProjectorNativeState
import vip.artpanda.android.projector.ProjectorProtocol
import vip.artpanda.android.projector.ProjectorUploadReply
import vip.artpanda.android.projector.WifiDeviceRecord
import vip.artpanda.android.works.ProjectOwner

class ProjectionLanUploader(
    val owner: ProjectOwner,
    private val wire: ProjectionLanWire,
    private val currentOwner: () -> ProjectOwner?,
    private val selectedDeviceId: () -> String?,
    private val phoneSsid: suspend () -> String?,
    private val writesBlocked: () -> Boolean,
    private val elapsedMillis: () -> Long = { System.nanoTime() / 1_000_000L },
    private val recoverRoute: (suspend (WifiDeviceRecord) -> WifiDeviceRecord)? = null,
) : Closeable {
    // Guards upload with tryLock, so a second concurrent upload fails at once with BUSY instead of
    // queueing.
    private val operation = Mutex()

    // Cleared by close, possibly from another thread, and read by every requireOwner check, so an
    // in-flight upload stops at its next check.
    @Volatile
    private var alive = true

    // Throws TARGET_CHANGED when closed, when the owner differs, or when the normalized selected
    // id differs from deviceId; a null selection is normalized as an empty string. BUSY is
    // reported only after those checks pass.
    private suspend fun requireOwner(deviceId: String) {
        coroutineContext.ensureActive()
        if (!alive ||
            currentOwner() != owner ||
            ProjectorProtocol.normalizeId(selectedDeviceId().orEmpty()) != deviceId
        ) throw LanException(LanError.TARGET_CHANGED)
        if (writesBlocked()) throw LanException(LanError.BUSY)
    }

    private suspend fun requirePeer(peer: ProjectionLanPeer) {
        requireOwner(peer.deviceId)
        // Only on the projector's own hotspot must the phone be joined to that hotspot's SSID.
        if (peer.address != "192.168.68.1") return
        // On timeout ssid is null, so the comparison below fails unless the peer's hotspot SSID is
        // also null.
        val ssid = withTimeoutOrNull(3_000) { phoneSsid() }
        // The SSID wait may have let the selection change, so ownership is checked again.
        requireOwner(peer.deviceId)
        if (ssid != peer.hotspotSsid) throw LanException(LanError.HOTSPOT_NOT_CONNECTED)
    }

    private suspend fun verify(peer: ProjectionLanPeer) {
        requirePeer(peer)
        // Checked before and after the identity request so a target switch during the round trip
        // is caught.
        val identity = wire.identity(peer)
        requirePeer(peer)
        if (!identity.matches(peer.deviceId)) {
            throw LanException(LanError.IDENTITY_MISMATCH)
        }
    }

    private suspend fun runtime(peer: ProjectionLanPeer): ProjectorNativeState {
        requirePeer(peer)
        return wire.runtime(peer).also { requirePeer(peer) }
    }

    suspend fun upload(
        jpeg: ByteArray,
        record: WifiDeviceRecord,
        stage: (ProjectionUploadStage) -> Unit = {},
    ): ProjectionLanReceipt {
        if (jpeg.isEmpty() || jpeg.size > ProjectionArtworkEffectPixels.MAXIMUM_JPEG_BYTES)
            throw ProjectionUploadException(ProjectionUploadError.INVALID_IMAGE)
        if (!operation.tryLock()) throw LanException(LanError.BUSY)
        return try {
            var activeRecord = record
            var peer = ProjectionLanPeer.from(owner, activeRecord)
            // The copy is what gets posted and hashed, so later changes to the caller's array
            // reach neither.
            val image = jpeg.copyOf()
            var recovered = false
            val before = run {
                while (true) {
                    try {
                        stage(ProjectionUploadStage.VERIFYING)
                        verify(peer)
                        // Readiness is polled every 150 ms for up to 8 seconds, then the attempt
                        // fails with BUSY.
                        val deadline = elapsedMillis() + 8_000L
                        var state = runtime(peer)
                        if (!state.ready) stage(ProjectionUploadStage.WAITING)
                        while (!state.ready && elapsedMillis() < deadline) {
                            delay(150L)
                            state = runtime(peer)
                        }
                        if (!state.ready) throw LanException(LanError.BUSY)
                        requirePeer(peer)
                        return@run state
                    } catch (exception: Exception) {
                        // The route may be repaired once, and only before anything was submitted.
                        val recover = recoverRoute
                        // Recovery runs at most once and only for the errors accepted by
                        // canRecoverBeforeSubmission; any other failure, or a second failure, is
                        // rethrown.
                        if (recovered || recover == null || !canRecoverBeforeSubmission(exception)) {
                            throw exception
                        }
                        recovered = true
                        requireOwner(peer.deviceId)
                        // The repaired record must be valid and keep the same device id, otherwise
                        // IDENTITY_MISMATCH, which is not retried because recovered is already
                        // set.
                        val repaired = recover(activeRecord)
                        requireOwner(peer.deviceId)
                        if (!repaired.valid ||
                            repaired.identity.deviceId != peer.deviceId
                        ) throw LanException(LanError.IDENTITY_MISMATCH)
                        activeRecord = repaired
                        peer = ProjectionLanPeer.from(owner, activeRecord)
                    }
                }
                // The loop leaves only through return@run or a throw.
                @Suppress("UNREACHABLE_CODE")
                throw AssertionError()
            }
            requirePeer(peer)
            stage(ProjectionUploadStage.UPLOADING)
            val response = wire.post(peer, image)
            requirePeer(peer)
            if (response.status !in 200..299) throw LanException(LanError.HTTP_STATUS, response.status)
            when (val reply = ProjectorUploadReply.classify(response.bytes, response.contentType)) {
                ProjectorUploadReply.Invalid ->
                    throw ProjectionUploadException(ProjectionUploadError.INVALID_RESPONSE)
                is ProjectorUploadReply.Rejected ->
                    throw ProjectionUploadException(
                        ProjectionUploadError.DEVICE_REJECTED,
                        reply.code,
                        ProjectionUploadCategory.classify(response.bytes),
                    )
                ProjectorUploadReply.Submitted -> Unit
            }
            // Hash of the posted bytes, compared with the frame hash the projector reports.
            val hash = ProjectorNativeState.frameHash(image)
            stage(ProjectionUploadStage.CONFIRMING)
            val deadline = elapsedMillis() + 10_000L
            var state: ProjectorNativeState
            while (true) {
                if (elapsedMillis() >= deadline)
                    throw ProjectionUploadException(ProjectionUploadError.FRAME_UNCONFIRMED)
                state = runtime(peer)
                // Confirmation is followed by verify so the device that confirmed is still the
                // expected identity.
                if (state.confirmsFrame(before.sequence, hash)) {
                    verify(peer)
                    break
                }
                // The sequence may stay or advance by exactly one with 32-bit wraparound, so from
                // 0xffffffff the only accepted next value is 0, and an advanced sequence must
                // carry this hash; anything else means the frame was changed by someone else.
                if (state.sequence != before.sequence &&
                    (state.sequence != ((before.sequence + 1) and 0xffff_ffff) ||
                        state.hash != hash)
                ) throw ProjectionUploadException(ProjectionUploadError.CONTROLLER_CHANGED)
                // Fails early when the projector reports busy and timed out instead of waiting out
                // the 10 seconds.
                if (state.busy && state.timedOut) throw LanException(LanError.BUSY)
                delay(100L)
            }
            ProjectionLanReceipt(
                activeRecord,
                state.sequence,
                hash,
                response.status,
                response.bytes.size,
            )
        } catch (exception: Exception) {
            // Any failure, including cancellation, invalidates the wire before rethrowing; the
            // lock is released in finally either way.
            wire.invalidate()
            throw exception
        } finally {
            operation.unlock()
        }
    }

    override fun close() {
        // Set before closing the wire so a running upload fails its next check with
        // TARGET_CHANGED.
        alive = false
        wire.close()
    }

    companion object {
        /**
         * Anything that isn't a LanException casts to null, which is not in the set, so it is
         * never recoverable.
         */
        fun canRecoverBeforeSubmission(error: Exception): Boolean =
            (error as? LanException)?.kind in setOf(
                LanError.HOTSPOT_NOT_CONNECTED,
                LanError.TRANSPORT,
                LanError.ROUTE_UNAVAILABLE,
                LanError.IDENTITY_MISMATCH,
                LanError.INVALID_IDENTITY,
            )
    }
}
