package vip.artpanda.android.projection

import java.io.Closeable
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import vip.artpanda.android.projector.BluetoothFailure
import vip.artpanda.android.projector.LanError
import vip.artpanda.android.projector.LanException
import vip.artpanda.android.projector.WifiDeviceRecord
import vip.artpanda.android.works.ProjectOwner

/**
 * Sends one encoded frame to the owner's current device over Wi-Fi or Bluetooth. Only one send
 * runs at a time, and after each suspending step it rechecks that the owner, the target device and
 * write access still hold.
 */
internal class ProjectionDeviceFrameSender(
    val owner: ProjectOwner,
    private val currentOwner: () -> ProjectOwner?,
    private val currentTarget: () -> ProjectionDeviceTarget?,
    private val writesBlocked: () -> Boolean,
    private val encode: suspend (ProjectionRenderRequest, Boolean) -> ByteArray,
    private val lan: ProjectionLanUploader,
    private val bluetooth: ProjectionBleUploader,
    private val connection: ProjectionBleConnection,
    private val recordProjection: suspend (ProjectionArtworkSource) -> Unit,
    private val rememberRoute: suspend (WifiDeviceRecord) -> Unit = {},
) : ProjectionFrameSender<ProjectionRenderRequest>, Closeable {
    // Held for the whole of send. tryLock is used instead of lock, so a second concurrent call
    // fails at once with BUSY instead of waiting.
    private val gate = Mutex()
    // Job of the send in progress, kept so close can cancel it; it is set only while gate is held.
    private var running: Job? = null
    // Volatile because close may run on a different thread from the send that reads this flag in
    // requireCurrent.
    @Volatile
    private var alive = true

    init {
        // Every collaborator must belong to the same owner; a mismatch fails construction with
        // IllegalArgumentException.
        require(owner == lan.owner && owner == bluetooth.owner && owner == connection.owner)
    }

    override suspend fun send(submission: ProjectionFrameSubmission<ProjectionRenderRequest>) {
        if (!gate.tryLock()) throw LanException(LanError.BUSY)
        running = coroutineContext[Job]
        try {
            // This first check runs before encoding, so a missing route for the selected transport
            // fails without paying the encode cost.
            val target = requireCurrent(submission)
            when (submission.frame.values.selectedTransport) {
                ProjectionDraftTransport.WIFI -> if (target.wifi == null) throw LanException(LanError.ROUTE_UNAVAILABLE)
                ProjectionDraftTransport.BLUETOOTH -> if (target.bluetooth == null) {
                    throw BluetoothFailure("请先连接设备，再开始投图。")
                }
            }
            // Encoding suspends, so the target may change meanwhile; the image is used only after
            // requireCurrent passes again.
            val image = encode(submission.frame, submission.blank)
            requireCurrent(submission)
            // An empty image, or one larger than MAXIMUM_JPEG_BYTES, is rejected before any upload
            // starts.
            if (image.isEmpty() || image.size > ProjectionArtworkEffectPixels.MAXIMUM_JPEG_BYTES) {
                throw ProjectionUploadException(ProjectionUploadError.INVALID_IMAGE)
            }
            val route = when (submission.frame.values.selectedTransport) {
                ProjectionDraftTransport.WIFI -> {
                    // The non-null assertion holds because the transport check above already threw
                    // when wifi was null for WIFI.
                    val receipt = lan.upload(image, target.wifi!!)
                    requireCurrent(submission)
                    receipt.record
                }
                ProjectionDraftTransport.BLUETOOTH -> {
                    val device = target.bluetooth!!
                    // The Bluetooth path yields no route record, so nothing is remembered for this
                    // transport.
                    connection.withConnection(device) { peer ->
                        bluetooth.upload(image, device.deviceId, peer)
                    }
                    requireCurrent(submission)
                    null
                }
            }
            // Remembering the route and recording the projection are best effort; only cancellation propagates.
            route?.let {
                try {
                    rememberRoute(it)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                }
                // Rechecked even after a swallowed failure, so a target change during
                // rememberRoute still aborts before the projection is recorded.
                requireCurrent(submission)
            }
            // Blank frames and sources without artwork are still sent but never recorded.
            if (!submission.blank && submission.frame.source.hasArtwork) {
                try {
                    recordProjection(submission.frame.source)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                }
                requireCurrent(submission)
            }
        } finally {
            // Cleared before unlocking so it cannot overwrite the job that the next send stores
            // after it acquires the gate.
            running = null
            gate.unlock()
        }
    }

    override fun close() {
        alive = false
        // Cancels the send in progress. Because alive is now false, any later requireCurrent call
        // also throws, including one in a send started after close.
        running?.cancel()
        lan.close()
    }

    // Throws CancellationException when the sender is closed or the owner changed, so callers
    // treat it as a cancellation. Throws TARGET_CHANGED when the current target is missing or has
    // another device id, and BUSY while writes are blocked.
    private suspend fun requireCurrent(
        submission: ProjectionFrameSubmission<ProjectionRenderRequest>,
    ): ProjectionDeviceTarget {
        // Checks coroutine cancellation first, which includes the cancel issued by close.
        coroutineContext.ensureActive()
        if (!alive || currentOwner() != owner || submission.owner != owner) {
            throw CancellationException("Projection owner ended")
        }
        val target = currentTarget()
            ?.takeIf { it.deviceId == submission.targetDeviceId }
            ?: throw LanException(LanError.TARGET_CHANGED)
        if (writesBlocked()) throw LanException(LanError.BUSY)
        return target
    }
}
