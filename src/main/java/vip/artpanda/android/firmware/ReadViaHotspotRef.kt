/*
 * Gets a firmware version verdict for a hotspot target by delegating to the runtime.
 */
package vip.artpanda.android.firmware

private class ReadViaHotspotRef(
    private val runtime: AccountHotspotFirmwareRuntime,
) {
    suspend operator fun invoke(target: FirmwareHotspotTarget): FirmwareVersionVerdict =
        runtime.readViaHotspot(target)
}
