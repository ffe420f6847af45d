/*
 * Defines the closed set of draft edits as data classes carrying their payloads, plus two
 * payload-free objects.
 */
package vip.artpanda.android.projection

/**
 * Sealed, so a when over these eleven cases is exhaustive without an else branch.
 */
sealed interface ProjectionDraftAdjustment {
    data class SetEffect(val value: ProjectionArtworkEffect) : ProjectionDraftAdjustment
    data class Set(val scalar: ProjectionDraftScalar, val value: Double) : ProjectionDraftAdjustment
    data class Offset(val scalar: ProjectionDraftScalar, val delta: Double) : ProjectionDraftAdjustment
    data class SetVerticallyMirrored(val value: Boolean) : ProjectionDraftAdjustment
    data class SetMirrored(val value: Boolean) : ProjectionDraftAdjustment
    data class SelectTransport(val value: ProjectionDraftTransport) : ProjectionDraftAdjustment
    data class SetCorrection(val value: ProjectionQuad) : ProjectionDraftAdjustment
    data class PrepareWebGeometry(val aspectRatio: Double) : ProjectionDraftAdjustment
    data class SetWebGeometry(val value: ProjectionWebGeometry) : ProjectionDraftAdjustment
    /**
     * Carries no payload, so one shared instance serves every use.
     */
    data object ToggleMirror : ProjectionDraftAdjustment
    data object Reset : ProjectionDraftAdjustment
}
