/*
 * Uploads an image to a projector over a BLE link the caller owns. Before the link is entered, and
 * again whenever the transfer asks during sending, it checks that this project owner is still
 * current, that the normalized selected device id still matches, and that writes are not blocked.
 * Control goes through ownedLink.operation into transfer.send, with requireCurrent passed as the
 * recheck callback.
 */
package vip.artpanda.android.projection

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import vip.artpanda.android.projector.BleBusyException
import vip.artpanda.android.projector.ProjectorLink
import vip.artpanda.android.projector.ProjectorProtocol
import vip.artpanda.android.works.ProjectOwner

internal class ProjectionBleUploader(
    val owner: ProjectOwner,
    private val currentOwner: () -> ProjectOwner?,
    private val selectedDeviceId: () -> String?,
    private val writesBlocked: () -> Boolean,
    private val transfer: ProjectionBleTransfer = ProjectionBleTransfer()
) {
    suspend fun upload(
        image: ByteArray,
        deviceId: String,
        ownedLink: ProjectorLink,
        progress: (ProjectionBleProgress) -> Unit = {}
    ): ProjectionBleReceipt {
        // Set only once the operation block starts, so the link is closed only if its block
        // actually ran.
        var entered = false
        try {
            requireCurrent(deviceId)    // 进入 link 前必须确认 project/device 仍有效
            return ownedLink.operation {
                entered = true
                // 上传过程中用于再次确认目标仍有效
                transfer.send(image, deviceId, this, { requireCurrent(deviceId) }, progress)
            }
        } finally {
            if (entered) ownedLink.close()
        }
    }

    /**
     * Checks run in order: coroutine cancellation, then a target change, then busy writes.
     */
    private suspend fun requireCurrent(deviceId: String) {
        coroutineContext.ensureActive()
        val currentOwnerValid =
            currentOwner() == owner &&
            ProjectorProtocol.normalizeId(selectedDeviceId().orEmpty()) ==
            ProjectorProtocol.normalizeId(deviceId)
        if (!currentOwnerValid) throw ProjectionBleException(ProjectionBleError.TARGET_CHANGED)
        if (writesBlocked()) throw BleBusyException()
    }
}
