/*
 * Matches devices on equal name and deviceId; a null device never matches.
 */
package vip.artpanda.android.projector

data class WorkbenchTarget(
    val name: String,
    val deviceId: String?
) {
    fun matches(device: WorkbenchDevice?): Boolean = device?.name == name && device?.deviceId == deviceId
}
