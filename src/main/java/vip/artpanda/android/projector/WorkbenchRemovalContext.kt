/*
 * Immutable snapshot of the session, device list, selected name, and BLE, foreground and blocked
 * flags; blocked defaults to false.
 */
package vip.artpanda.android.projector

data class WorkbenchRemovalContext(
    val accountSession: String,
    val devices: List<WorkbenchDevice>,
    val selectedName: String,
    val hasBle: Boolean,
    val foreground: Boolean,
    val blocked: Boolean = false
)
