/*
 * Extends LAN inspection with power reads and raw byte-returning command requests.
 */
package vip.artpanda.android.projector

interface ProjectorControlLan : ProjectorLanInspection {
    suspend fun readPower(address: String): NativePowerReport
    suspend fun command(request: LanCommandRequest): ByteArray
}
