/*
 * A no-argument function forwarding each invoke to the controller's retryVersion.
 */
package vip.artpanda.android.firmware

private class FirmwareHotspotRetryVersionAction6(
    private val controller: FirmwareHotspotController,
) : () -> Unit {
    override fun invoke() {
        controller.retryVersion()
    }
}
