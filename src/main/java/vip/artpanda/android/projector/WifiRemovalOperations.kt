/*
 * Clears a device's saved Wi-Fi from its record, reporting failures as WifiRemovalException;
 * progress defaults to a no-op.
 */
package vip.artpanda.android.projector

internal interface WifiRemovalOperations {
    @Throws(WifiRemovalException::class)
    suspend fun clear(
        record: WifiDeviceRecord,
        isCurrent: suspend () -> Boolean,
        prepareBluetooth: suspend (String) -> Unit,
        confirmBluetoothAP: suspend (String) -> Boolean,
        progress: (Int, Int) -> Unit = { _, _ -> },
    )
}
