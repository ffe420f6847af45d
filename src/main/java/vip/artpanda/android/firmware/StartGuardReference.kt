package vip.artpanda.android.firmware

/**
 * Defers controller.guard(target, token) for a fixed target and token into a parameterless suspend
 * function.
 */
private class StartGuardReference(
    private val controller: FirmwareHotspotController,
    private val target: FirmwareHotspotTarget,
    private val token: Long,
) : suspend () -> Unit {
    override suspend fun invoke() = controller.guard(target, token)
}
