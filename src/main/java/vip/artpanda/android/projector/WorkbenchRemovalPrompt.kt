/*
 * Pairs a prompt id with one device and a selected-only flag.
 */
package vip.artpanda.android.projector

data class WorkbenchRemovalPrompt(
    val id: String,
    val device: WorkbenchDevice,
    val selectedOnly: Boolean
)
