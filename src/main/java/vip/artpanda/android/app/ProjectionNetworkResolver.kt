/*
 * Re-resolves a Wi-Fi device record's LAN route by giving LanRouteRecovery the local candidate
 * addresses, an identity probe from the projection LAN service and a validation callback. The
 * callback throws if the session ticket is no longer current, if the runtime's current target has
 * a different device id from the record, if phone Wi-Fi is gone, or if the live Wi-Fi snapshot no
 * longer equals the confirmed network passed in.
 */
package vip.artpanda.android.app

import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vip.artpanda.android.projection.ProjectionNetworkError
import vip.artpanda.android.projection.ProjectionNetworkException
import vip.artpanda.android.projection.ProjectionWifiSnapshot
import vip.artpanda.android.projector.LanError
import vip.artpanda.android.projector.LanException
import vip.artpanda.android.projector.LanRouteRecovery
import vip.artpanda.android.projector.WifiDeviceRecord

class ProjectionNetworkResolver(private val runtime: AccountAppRuntime) : suspend (WifiDeviceRecord, ProjectionWifiSnapshot) -> WifiDeviceRecord {
    override suspend fun invoke(record: WifiDeviceRecord, network: ProjectionWifiSnapshot): WifiDeviceRecord {
        // Only candidate addresses that lie within the confirmed phone network are probed.
        val candidates = withContext(Dispatchers.IO) {
            // Candidate lookup runs on the IO dispatcher, and the snapshot's contains check serves
            // directly as the filter predicate.
            runtime.services.wifiCandidates.current().filter(network::contains)
        }
        // Recovery timing reads the monotonic elapsedRealtime clock, so wall-clock changes do not
        // affect it.
        val recovery = LanRouteRecovery(elapsed = { SystemClock.elapsedRealtime() })
        // No SSID is supplied; the validate step instead compares the whole live snapshot with the
        // confirmed network.
        return recovery.resolve(
            record = record,
            currentSsid = null,
            localCandidates = candidates,
            validate = {
                runtime.ticket.requireCurrent()
                val current = runtime.currentTarget()
                if (current?.deviceId != record.identity.deviceId) throw LanException(LanError.TARGET_CHANGED)
                val live = runtime.services.projectionWifi.current()
                    ?: throw ProjectionNetworkException(ProjectionNetworkError.PHONE_WIFI)
                if (live != network) throw ProjectionNetworkException(ProjectionNetworkError.UNCONFIRMED)
            },
            probe = runtime.services.projectionLan::probeIdentity
        )
    }
}
