/*
 * Holds a projection draft's presentation state as an immutable value and derives each next state
 * from a ProjectionDraftAdjustment through applying. Numeric fields are clamped by their
 * ProjectionDraftScalar on creation and on Set or Offset. Size and position changes also scale or
 * move the optional webGeometry, using the current image transform. Callers keep one instance and
 * replace it with each result. When webGeometry is null, those paths change only the scalar
 * fields.
 */
package vip.artpanda.android.projection

import kotlin.math.max

/** Immutable Android/Web projection presentation values. */
@ConsistentCopyVisibility
data class ProjectionDraftValues private constructor(
    val size: Double,
    val brightness: Double,
    val horizontalPosition: Double,
    val verticalPosition: Double,
    val rotation: Double,
    val isMirrored: Boolean,
    val selectedTransport: ProjectionDraftTransport,
    val isVerticallyMirrored: Boolean,
    val correction: ProjectionQuad,
    val effect: ProjectionArtworkEffect,
    val webGeometry: ProjectionWebGeometry?
) {
    /**
     * Rebuilt on every read from the current rotation and mirror flags. The aspect ratio falls
     * back to 1.0 when there is no web geometry.
     */
    val webImageTransform: ProjectionWebGeometry.ImageTransform
        get() = ProjectionWebGeometry.ImageTransform(
            aspectRatio = webGeometry?.imageAspectRatio ?: 1.0,
            rotation = rotation,
            mirrorX = isMirrored,
            mirrorY = isVerticallyMirrored
        )

    fun value(scalar: ProjectionDraftScalar): Double = when (scalar) {
        ProjectionDraftScalar.SIZE -> size
        ProjectionDraftScalar.BRIGHTNESS -> brightness
        ProjectionDraftScalar.HORIZONTAL_POSITION -> horizontalPosition
        ProjectionDraftScalar.VERTICAL_POSITION -> verticalPosition
        ProjectionDraftScalar.ROTATION -> rotation
    }

    fun applying(adjustment: ProjectionDraftAdjustment): ProjectionDraftValues = when (adjustment) {
        // Reset returns the defaults but keeps the chosen transport, and resets the existing web
        // geometry instead of dropping it; a null geometry stays null.
        ProjectionDraftAdjustment.Reset -> initial.copy(
            selectedTransport = selectedTransport,
            webGeometry = webGeometry?.reset()
        )

        is ProjectionDraftAdjustment.Set -> {
            // NaN or infinite values leave the state unchanged rather than being clamped.
            if (!adjustment.value.isFinite()) this
            else set(adjustment.scalar, adjustment.scalar.clamped(adjustment.value))
        }

        is ProjectionDraftAdjustment.Offset -> {
            if (!adjustment.delta.isFinite()) this
            else {
                // Both operands are finite here, so the sum can only be non-finite through
                // overflow.
                val proposed = value(adjustment.scalar) + adjustment.delta
                // On overflow the value pins to the bound in the delta's direction, so a huge
                // negative delta lands on the scalar's minimum.
                val next = if (proposed.isFinite()) adjustment.scalar.clamped(proposed)
                else if (adjustment.delta < 0) adjustment.scalar.minimum else adjustment.scalar.maximum
                set(adjustment.scalar, next)
            }
        }

        is ProjectionDraftAdjustment.SetMirrored -> copy(isMirrored = adjustment.value)
        ProjectionDraftAdjustment.ToggleMirror -> copy(isMirrored = !isMirrored)
        is ProjectionDraftAdjustment.SetVerticallyMirrored -> copy(
            isVerticallyMirrored = adjustment.value
        )

        is ProjectionDraftAdjustment.SetCorrection -> copy(
            correction = adjustment.value
        ).let { updated ->
            webGeometry?.let {
                // The web geometry is rebuilt from the updated values with its old aspect ratio,
                // so it follows the new correction quad.
                updated.copy(
                    webGeometry = ProjectionWebGeometry.migrating(
                        updated,
                        it.imageAspectRatio
                    )
                )
            } ?: updated
        }

        is ProjectionDraftAdjustment.PrepareWebGeometry -> {
            val ratio = adjustment.aspectRatio
            // Only a finite, positive ratio is accepted; anything else returns this state
            // unchanged.
            if (!ratio.isFinite() || ratio <= 0) this
            else {
                // Existing geometry is rebased to its default under the current image transform
                // and then given the new ratio; with no geometry, a fresh one is migrated from
                // these values.
                val rebased = webGeometry
                    ?.rebasedToDefault(webImageTransform)
                    ?.updatingImageAspectRatio(ratio)
                    ?: ProjectionWebGeometry.migrating(this, ratio)
                copy(webGeometry = rebased)
            }
        }

        is ProjectionDraftAdjustment.SetWebGeometry -> copy(
            webGeometry = adjustment.value
        )

        is ProjectionDraftAdjustment.SetEffect -> copy(effect = adjustment.value)
        is ProjectionDraftAdjustment.SelectTransport -> copy(
            selectedTransport = adjustment.value
        )
    }

    private fun set(scalar: ProjectionDraftScalar, value: Double): ProjectionDraftValues = when (scalar) {
        ProjectionDraftScalar.SIZE -> {
            // The factor is the new size over the old one, with the old size floored at 0.001 to
            // avoid dividing by zero; going from 1.0 to 1.5 gives 1.5.
            val scaledGeometry = webGeometry?.scaled(
                factor = value / max(0.001, size),
                image = webImageTransform
            )
            // If the geometry exists and scaling left it unchanged although the size differs, the
            // whole change is refused, so size and geometry stay in step.
            if (webGeometry != null && scaledGeometry == webGeometry && value != size) this else copy(
                size = value,
                webGeometry = scaledGeometry
            )
        }

        ProjectionDraftScalar.BRIGHTNESS -> copy(brightness = value)

        // Each horizontal unit moves the web geometry by 128; going from 0.0 to 0.5 gives dx = 64.
        ProjectionDraftScalar.HORIZONTAL_POSITION -> copy(
            horizontalPosition = value,
            webGeometry = webGeometry?.moved(
                dx = 128.0 * (value - horizontalPosition),
                dy = 0.0,
                image = webImageTransform
            )
        )

        // Each vertical unit moves the geometry by 96; a change of 0.25 gives dy = 24.
        ProjectionDraftScalar.VERTICAL_POSITION -> copy(
            verticalPosition = value,
            webGeometry = webGeometry?.moved(
                dx = 0.0,
                dy = 96.0 * (value - verticalPosition),
                image = webImageTransform
            )
        )

        // Rotation leaves webGeometry untouched here and reaches it only through webImageTransform
        // on later calls.
        ProjectionDraftScalar.ROTATION -> copy(rotation = value)
    }

    companion object {
        /**
         * Built entirely from create's defaults; Reset copies from it.
         */
        val initial: ProjectionDraftValues = create()

        fun create(
            size: Double = 1.0,
            brightness: Double = 0.5,
            horizontalPosition: Double = 0.0,
            verticalPosition: Double = 0.0,
            rotation: Double = 0.0,
            isMirrored: Boolean = false,
            selectedTransport: ProjectionDraftTransport = ProjectionDraftTransport.WIFI,
            isVerticallyMirrored: Boolean = false,
            correction: ProjectionQuad = ProjectionQuad.identity,
            effect: ProjectionArtworkEffect = ProjectionArtworkEffect.ORIGINAL,
            webGeometry: ProjectionWebGeometry? = null
        ): ProjectionDraftValues = ProjectionDraftValues(
            size = ProjectionDraftScalar.SIZE.clamped(size),
            brightness = ProjectionDraftScalar.BRIGHTNESS.clamped(brightness),
            horizontalPosition = ProjectionDraftScalar.HORIZONTAL_POSITION.clamped(horizontalPosition),
            verticalPosition = ProjectionDraftScalar.VERTICAL_POSITION.clamped(verticalPosition),
            rotation = ProjectionDraftScalar.ROTATION.clamped(rotation),
            isMirrored = isMirrored,
            selectedTransport = selectedTransport,
            isVerticallyMirrored = isVerticallyMirrored,
            correction = correction,
            effect = effect,
            webGeometry = webGeometry
        )
    }
}
