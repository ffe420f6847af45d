/*
 * Fetches a device's projection network hint from DeviceViewModel by id, suspending until the view
 * model answers and passing on a null hint.
 */
package vip.artpanda.android.app

import vip.artpanda.android.projection.ProjectionDeviceWifiHint
import vip.artpanda.android.projector.DeviceViewModel

internal class WifiHintProbe(private val viewModel: DeviceViewModel) : suspend (String) -> ProjectionDeviceWifiHint? {
    override suspend fun invoke(deviceId: String) = viewModel.projectionNetworkHint(deviceId)
}
