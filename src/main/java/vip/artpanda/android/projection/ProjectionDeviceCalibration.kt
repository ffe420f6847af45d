/*
 * Saves the geometry fields of a projection draft and puts them back into a later draft. from
 * copies size, position, rotation, both mirror flags, correction and webGeometry out of a
 * ProjectionDraftValues. restoring rebuilds a draft through ProjectionDraftValues.create, taking
 * the other fields from the draft it is given.
 */
package vip.artpanda.android.projection

/** Projection geometry kept per device; restoring it keeps the draft's brightness, transport and effect. */
@ConsistentCopyVisibility
data class ProjectionDeviceCalibration private constructor(
    val size: Double,
    val horizontalPosition: Double,
    val verticalPosition: Double,
    val rotation: Double,
    val isMirrored: Boolean,
    val isVerticallyMirrored: Boolean,
    val correction: ProjectionQuad,
    val webGeometry: ProjectionWebGeometry?
) {
    /**
     * Builds a new draft and leaves the passed one unchanged; a null webGeometry is passed on as
     * null.
     */
    fun restoring(values: ProjectionDraftValues): ProjectionDraftValues =
        ProjectionDraftValues.create(
            size = size,
            horizontalPosition = horizontalPosition,
            verticalPosition = verticalPosition,
            rotation = rotation,
            isMirrored = isMirrored,
            effect = values.effect,
            brightness = values.brightness,
            selectedTransport = values.selectedTransport,
            isVerticallyMirrored = isVerticallyMirrored,
            correction = correction,
            webGeometry = webGeometry
        )

    companion object {
        // @ConsistentCopyVisibility makes copy private like the constructor, so outside the class,
        // values can only be created through this method.
        fun from(values: ProjectionDraftValues): ProjectionDeviceCalibration =
            ProjectionDeviceCalibration(
                size = values.size,
                horizontalPosition = values.horizontalPosition,
                verticalPosition = values.verticalPosition,
                rotation = values.rotation,
                isMirrored = values.isMirrored,
                isVerticallyMirrored = values.isVerticallyMirrored,
                correction = values.correction,
                webGeometry = values.webGeometry
            )
    }
}
