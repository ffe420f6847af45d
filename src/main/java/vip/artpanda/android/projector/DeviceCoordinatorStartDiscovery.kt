/*
 * Polls discovery every 500 ms while the token passes discoveryGate, beside a launched scan
 * collector: each pass requires READY Bluetooth access, passes elapsed() to registry.expire, then
 * publishes progress.
 */
package vip.artpanda.android.projector

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal suspend fun DeviceCoordinator.discoveryBody(
    scope: CoroutineScope,
    token: DeviceSessionToken,
    started: Long
) {
    scope.launch { transport.scan().collect(scanCollector(token, started)) }
    if (!scope.isActive) return
    while (accepts(token, discoveryGate)) {
        val accessNow = transport.access()
        if (accessNow != BluetoothAccess.READY) {
            // Any non-READY access ends discovery by exception.
            throw BluetoothFailure(accessNow.message, accessNow)
        }
        registry.expire(elapsed().toLong())
        publishDiscovery(started)
        delay(500)
        if (!scope.isActive) return
    }
}
