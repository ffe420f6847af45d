/*
 * Turns raw image bytes into a NormalizedProjectImage by suspending on ProjectImages.normalize;
 * the wrapper adds no processing of its own.
 */
package vip.artpanda.android.app

import vip.artpanda.android.works.NormalizedProjectImage
import vip.artpanda.android.works.ProjectImages

class NormalizeProjectImage(private val images: ProjectImages) : suspend (ByteArray) -> NormalizedProjectImage {
    override suspend fun invoke(bytes: ByteArray) = images.normalize(bytes)
}
