/*
 * Lists the failure reasons a projection render can report.
 */
package vip.artpanda.android.projection

internal enum class ProjectionRenderError {
    NO_ARTWORK,
    UNREADABLE_ARTWORK,
    ENCODING_FAILED,
}
