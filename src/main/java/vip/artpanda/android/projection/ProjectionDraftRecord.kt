/*
 * Holds a projection draft's values and its device calibrations keyed by string.
 */
package vip.artpanda.android.projection

data class ProjectionDraftRecord (
    val values: ProjectionDraftValues = ProjectionDraftValues.initial,
    val calibrations: Map<String, ProjectionDeviceCalibration> = emptyMap(),
)
