/*
 * Limits and starting values for each adjustable draft number.
 */
package vip.artpanda.android.projection

enum class ProjectionDraftScalar(
    val minimum: Double,
    val maximum: Double,
    val initialValue: Double,
) {
    SIZE(0.05, 10.0, 1.0),
    BRIGHTNESS(0.0, 1.0, 0.5),
    HORIZONTAL_POSITION(-1.0, 1.0, 0.0),
    VERTICAL_POSITION(-1.0, 1.0, 0.0),
    ROTATION(-180.0, 180.0, 0.0);

    /**
     * Clamps into range and maps NaN or infinity to the start value, so SIZE turns 12.0 into 10.0
     * and NaN into 1.0.
     */
    fun clamped(value: Double): Double = if (value.isFinite()) value.coerceIn(minimum, maximum) else initialValue
}
