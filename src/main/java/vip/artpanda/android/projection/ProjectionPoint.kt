/*
 * Serializable 2D point, used here in both normalized and 640×480 coordinates.
 */
package vip.artpanda.android.projection

import kotlinx.serialization.Serializable

@Serializable
data class ProjectionPoint(val x: Double, val y: Double)
