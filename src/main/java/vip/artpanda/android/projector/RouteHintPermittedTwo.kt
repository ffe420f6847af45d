/*
 * Holds the same six values as RouteHintPermittedOne and makes the same
 * rememberWifiRouteHintPermitted call each time it is invoked, returning that call's Boolean
 * unchanged.
 */
package vip.artpanda.android.projector

import kotlinx.coroutines.Job

private class RouteHintPermittedTwo(
    private val recoveryJob: Job,
    private val model: DeviceViewModel,
    private val edit: SelectedProjectorEdit,
    private val peer: WifiLiveConnection,
    private val connection: ProjectorNetworkConnection,
    private val hint: WifiDeviceRecord,
) : () -> Boolean {
    override fun invoke(): Boolean = rememberWifiRouteHintPermitted(recoveryJob, model, edit, peer, connection, hint)
}
