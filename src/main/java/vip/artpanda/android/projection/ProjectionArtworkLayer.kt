/*
 * Describes one artwork layer by kind, with an optional local filename and remote address.
 */
package vip.artpanda.android.projection

data class ProjectionArtworkLayer(
    val kind: ProjectionLayerKind,
    val localFilename: String? = null,
    val remoteAddress: String? = null
)
