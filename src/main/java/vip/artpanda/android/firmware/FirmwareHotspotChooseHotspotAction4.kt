/*
 * Adapts the controller's hotspot choice into a no-argument function; each invoke forwards
 * directly.
 */
package vip.artpanda.android.firmware

private class FirmwareHotspotChooseHotspotAction4(
    private val controller: FirmwareHotspotController,
) : () -> Unit {
    override fun invoke() {
        controller.chooseHotspot()
    }
}
