/*
 * Shutdown prompt data: an id, display name and Wi-Fi device record.
 */
package vip.artpanda.android.projector

data class WorkbenchShutdownPrompt(
    val id: String,
    val name: String,
    val record: WifiDeviceRecord
)
