/*
 * A no-argument function that forwards each invoke to the controller's dismiss.
 */
package vip.artpanda.android.firmware

private class FirmwareHotspotDismissAction11(
    private val controller: FirmwareHotspotController,
) : () -> Unit {
    override fun invoke() {
        controller.dismiss()
    }
}
