/*
 * Abstracts a projector link: request/response exchanges, grouped operations, connection state,
 * closing, and a shutdown disconnect that implementations must override.
 */
package vip.artpanda.android.projector

import kotlinx.coroutines.flow.StateFlow

interface ProjectorLink {
    val address: String
    val connected: StateFlow<Boolean>
    /**
     * By default the expected reply sets bit 0x80, so command 0x12 awaits 0x92.
     */
    suspend fun exchange(
        command: Int,
        payload: ByteArray = ByteArray(0),
        responseCommand: Int = command or 0x80,
        timeoutMs: Long = 12_000
    ): BleFrame
    suspend fun <T> operation(block: suspend BleOperation.() -> T): T
    suspend fun disconnectForShutdown() {
        throw BluetoothFailure("尚未确认蓝牙断开，请稍后重试关机。")
    }
    fun close()
}
