/*
 * Binds the recovery job, model, edit, peer, connection and hint into a no-argument function, so a
 * caller can re-ask rememberWifiRouteHintPermitted later without holding these values.
 */
package vip.artpanda.android.projector

import kotlinx.coroutines.Job

private class RouteHintPermittedOne(
    private val recoveryJob: Job,
    private val model: DeviceViewModel,
    private val edit: SelectedProjectorEdit,
    private val peer: WifiLiveConnection,
    private val connection: ProjectorNetworkConnection,
    private val hint: WifiDeviceRecord,
) : () -> Boolean {
    override fun invoke(): Boolean = rememberWifiRouteHintPermitted(recoveryJob, model, edit, peer, connection, hint)
}
