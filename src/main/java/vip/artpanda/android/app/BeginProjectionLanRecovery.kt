/*
 * Finds a new LAN route for a recorded Wi-Fi device. It reads the current SSID and the local Wi-Fi
 * candidates, then hands both to LanRouteRecovery together with a validation hook and the
 * projector's identity probe.
 */
package vip.artpanda.android.app

import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import vip.artpanda.android.projector.LanError
import vip.artpanda.android.projector.LanException
import vip.artpanda.android.projector.LanRouteRecovery
import vip.artpanda.android.projector.WifiDeviceRecord

/**
 * Looks for a fresh LAN route to a recorded device; it throws when none is resolved.
 */
internal class BeginProjectionLanRecovery(
    private val runtime: AccountAppRuntime,
) : suspend (WifiDeviceRecord) -> WifiDeviceRecord {
    override suspend fun invoke(old: WifiDeviceRecord): WifiDeviceRecord {
        // The SSID lookup is capped at 3,000 ms; on timeout it yields null and recovery goes on
        // without an SSID.
        val currentSsid = withTimeoutOrNull(3_000) { runtime.hotspot.currentSsid() }
        // Candidates are listed on the IO dispatcher, off the caller's thread.
        val candidates = withContext(Dispatchers.IO) { runtime.services.wifiCandidates.current() }
        // elapsedRealtime serves as a monotonic clock that wall-clock changes do not shift.
        return LanRouteRecovery { SystemClock.elapsedRealtime() }.resolve(
            record = old,
            currentSsid = currentSsid,
            localCandidates = candidates,
            validate = {
                runtime.ticket.requireCurrent()
                // Abort when the projection target switched to another device meanwhile.
                val target = runtime.currentTarget()
                if (target?.deviceId != old.identity.deviceId) throw LanException(LanError.TARGET_CHANGED)
            },
            probe = runtime.services.projectorLan::probeIdentity,
        )
    }
}
