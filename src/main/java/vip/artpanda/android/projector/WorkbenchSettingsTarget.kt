/*
 * Identifies one device's settings sheet by id and account session.
 */
package vip.artpanda.android.projector

data class WorkbenchSettingsTarget(
    val id: String,
    val accountSession: String,
    val device: WorkbenchDevice
)
