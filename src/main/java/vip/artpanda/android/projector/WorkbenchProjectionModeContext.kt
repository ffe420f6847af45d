/*
 * Immutable snapshot of the account session, selected name, optional device id and Wi-Fi record,
 * and foreground and blocked flags; blocked defaults to false.
 */
package vip.artpanda.android.projector

data class WorkbenchProjectionModeContext(
    val accountSession: String,
    val selectedName: String,
    val deviceId: String?,
    val record: WifiDeviceRecord?,
    val foreground: Boolean,
    val blocked: Boolean = false
)
