/*
 * Decoded projection mode plus the build value taken from word 1.
 */
package vip.artpanda.android.projector

data class ProjectionModeSnapshot(
    val mode: ProjectorProjectionMode,
    val build: Long,
)
