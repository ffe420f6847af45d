/*
 * Immutable pair of a home mode, hotspot by default, and a replacing flag.
 */
package vip.artpanda.android.projector

data class ProjectorHomeFlow(
    val mode: ProjectorHomeMode = ProjectorHomeMode.HOTSPOT,
    val replacing: Boolean = false,
)
