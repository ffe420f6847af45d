package vip.artpanda.android.firmware

/**
 * Wraps controller.guard(target, token) with a stored target and token as a no-argument suspend
 * call.
 */
private class StartInitialGuard(
    private val controller: FirmwareHotspotController,
    private val target: FirmwareHotspotTarget,
    private val token: Long,
) : suspend () -> Unit {
    override suspend fun invoke() = controller.guard(target, token)
}
