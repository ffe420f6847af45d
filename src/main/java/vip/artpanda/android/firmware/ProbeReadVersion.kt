/*
 * Binds one endpoint and the target's deviceId into a suspend scope block that yields the
 * controller effects' version verdict.
 */
package vip.artpanda.android.firmware

import kotlinx.coroutines.CoroutineScope

private class ProbeReadVersion(
    private val controller: FirmwareHotspotController,
    private val endpoint: FirmwareEndpoint,
    private val target: FirmwareHotspotTarget,
) : suspend CoroutineScope.() -> FirmwareVersionVerdict {
    /**
     * The scope receiver is unused, so the read runs in whatever scope launches this block.
     */
    override suspend fun invoke(scope: CoroutineScope): FirmwareVersionVerdict =
        controller.effects.readVersion(endpoint, target.deviceId)
}
