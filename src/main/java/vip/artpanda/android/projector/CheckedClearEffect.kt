/*
 * Delegates to ProjectorWifiRemoval.clearOwnedChecked with this removal and isCurrent check,
 * supplying a confirm step that calls confirmBluetoothAP with the stored id, and returns its
 * Boolean result.
 */
package vip.artpanda.android.projector

internal class CheckedClearEffect(
    private val confirmBluetoothAP: suspend (String) -> Boolean,
    private val id: String,
    private val removal: ProjectorWifiRemoval,
    private val isCurrent: suspend () -> Boolean,
) {
    suspend operator fun invoke(): Boolean = ProjectorWifiRemoval.clearOwnedChecked(
        removal = removal,
        isCurrent = isCurrent,
        confirm = { ConfirmBluetoothApEffect(confirmBluetoothAP, id)() },
    )
}
