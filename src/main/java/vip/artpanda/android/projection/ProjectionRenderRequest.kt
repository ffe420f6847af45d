/*
 * Requests can only be built through create, since the constructor is private, so every instance
 * holds the draft after the brightness adjustment has been applied.
 */
package vip.artpanda.android.projection

/** Render inputs with brightness pinned to 1.0 and the guide corner dropped when not applicable. */
data class ProjectionRenderRequest private constructor(
    val source: ProjectionArtworkSource,
    val values: ProjectionDraftValues,
    val guideCornerIndex: Int?,
) {
    companion object {
        fun create(
            source: ProjectionArtworkSource,
            values: ProjectionDraftValues,
            guideCornerIndex: Int? = null,
        ): ProjectionRenderRequest {
            val render = values.applying(
                ProjectionDraftAdjustment.Set(ProjectionDraftScalar.BRIGHTNESS, 1.0),
            )
            // For example, corner 4, or any corner when hasArtwork is false, becomes null, so the
            // request carries no guide.
            val guide = guideCornerIndex
                ?.takeIf { it in 0..3 && source.hasArtwork }
            return ProjectionRenderRequest(source, render, guide)
        }
    }
}
