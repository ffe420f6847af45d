/*
 * Lets the runtime choose the reader for the endpoint, then reads from the endpoint's address, so
 * the reader used depends on the endpoint.
 */
package vip.artpanda.android.firmware

internal class LegacySnapshotReader(
    private val runtime: AccountHotspotFirmwareRuntime,
    private val endpoint: FirmwareEndpoint,
    private val id: String,
) {
    /** 读取设备快照；读取期间通过回调确认 [id] 仍是当前选中的设备。 */
    suspend operator fun invoke(): LegacyFirmwareSnapshot =
        runtime.readerFor(endpoint).read(endpoint.address, id) { runtime.requireCurrent(id) }
}
