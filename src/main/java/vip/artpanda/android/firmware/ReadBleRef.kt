/*
 * Delegates reading a device's info by id to the runtime's readBle.
 */
package vip.artpanda.android.firmware

import vip.artpanda.android.projector.DeviceInfo

private class ReadBleRef(
    private val runtime: AccountHotspotFirmwareRuntime,
) {
    suspend operator fun invoke(id: String): DeviceInfo = runtime.readBle(id)
}
