/*
 * Declares suspending power readback and shutdown for a stored device, each gated by a
 * caller-supplied isCurrent check.
 */
package vip.artpanda.android.projector

interface LanPowerOperations {
    @Throws(LanException::class)
    suspend fun inspectPower(record: WifiDeviceRecord, isCurrent: suspend () -> Boolean): LanPowerReadback
    suspend fun shutdown(
        record: WifiDeviceRecord,
        isCurrent: suspend () -> Boolean,
        prepareBluetooth: suspend (scopeId: String) -> Unit,
    ): ShutdownResult
}
