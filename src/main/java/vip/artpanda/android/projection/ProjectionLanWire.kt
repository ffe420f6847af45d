/*
 * Defines the closeable network channel to a projector peer: identity and runtime read the
 * device's identity and native state, post uploads one JPEG, and invalidate is left to
 * implementations. @Throws lists each suspend call's exceptions for Java callers.
 */
package vip.artpanda.android.projection

import java.io.Closeable

import vip.artpanda.android.projector.LanException
import vip.artpanda.android.projector.ProjectorLanIdentity
import vip.artpanda.android.projector.ProjectorNativeState

interface ProjectionLanWire : Closeable {
    @Throws(ProjectionNetworkException::class)
    suspend fun identity(peer: ProjectionLanPeer): ProjectorLanIdentity
    @Throws(ProjectionNetworkException::class)
    suspend fun runtime(peer: ProjectionLanPeer): ProjectorNativeState
    @Throws(ProjectionNetworkException::class, ProjectionUploadException::class, LanException::class)
    suspend fun post(peer: ProjectionLanPeer, jpeg: ByteArray): ProjectionUploadResponse
    fun invalidate()
}
