/*
 * Wraps a prepared artwork as a suspending function that returns JPEG bytes for a render request,
 * passing the Boolean flag through unchanged.
 */
package vip.artpanda.android.app

import vip.artpanda.android.projection.ProjectionPreparedArtwork
import vip.artpanda.android.projection.ProjectionRenderRequest

internal class PreparedArtworkJpeg(
    private val receiver: ProjectionPreparedArtwork,
) : suspend (ProjectionRenderRequest, Boolean) -> ByteArray {
    override suspend fun invoke(request: ProjectionRenderRequest, flag: Boolean) = receiver.jpeg(request, flag)
}
