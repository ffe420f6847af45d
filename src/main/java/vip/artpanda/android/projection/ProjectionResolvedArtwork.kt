package vip.artpanda.android.projection

/**
 * Hidden layer kinds never reach visibleSource, which is rebuilt from the selection on every read.
 */
data class ProjectionResolvedArtwork(
    val selection: ProjectionArtworkSelection,
    val localFilename: String?,
    val layers: List<ProjectionArtworkLayer>,
) {
    /** Source built from only the layers the selection marks as visible. */
    val visibleSource: ProjectionArtworkSource
        get() = ProjectionArtworkSource.create(
            localFilename = localFilename,
            layers = layers.filter { selection.isVisible(it.kind) },
        )
}
