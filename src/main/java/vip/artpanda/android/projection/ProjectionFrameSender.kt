/*
 * Declares the transport-neutral contract for delivering one frame submission; failures surface as
 * the listed exceptions, which ProjectionFailurePresentation turns into text.
 */
package vip.artpanda.android.projection

import vip.artpanda.android.projector.BluetoothFailure
import vip.artpanda.android.projector.LanException

internal interface ProjectionFrameSender<in Frame : Any> {
    @Throws(
        ProjectionNetworkException::class,
        ProjectionUploadException::class,
        BluetoothFailure::class,
        LanException::class,
    )
    suspend fun send(submission: ProjectionFrameSubmission<Frame>)
}
