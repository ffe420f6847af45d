/*
 * Pairs a prompt id with a target projection mode and its readback proof.
 */
package vip.artpanda.android.projector

data class WorkbenchProjectionModePrompt(
    val id: String,
    val target: ProjectorProjectionMode,
    val proof: ProjectionModeReadback
)
