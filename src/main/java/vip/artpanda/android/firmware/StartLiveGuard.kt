package vip.artpanda.android.firmware

/**
 * Stores a target and token and runs controller.guard with them each time it is invoked.
 */
private class StartLiveGuard(
    private val controller: FirmwareHotspotController,
    private val target: FirmwareHotspotTarget,
    private val token: Long,
) : suspend () -> Unit {
    override suspend fun invoke() = controller.guard(target, token)
}
