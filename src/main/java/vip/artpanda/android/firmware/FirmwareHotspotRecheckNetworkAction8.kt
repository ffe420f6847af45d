/*
 * A no-argument function object; each invoke asks the controller to recheck the network.
 */
package vip.artpanda.android.firmware

private class FirmwareHotspotRecheckNetworkAction8(
    private val controller: FirmwareHotspotController,
) : () -> Unit {
    override fun invoke() {
        controller.recheckNetwork()
    }
}
