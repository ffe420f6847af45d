/*
 * Names the two layer kinds a projection carries: colour and line art.
 */
package vip.artpanda.android.projection

enum class ProjectionLayerKind {
    COLOR,
    LINE_ART,
}
