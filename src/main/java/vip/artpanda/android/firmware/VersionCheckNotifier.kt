/*
 * Callable wrapper that reports a version check for one target to the controller's effects, always
 * passing true as the second argument.
 */
package vip.artpanda.android.firmware

internal class VersionCheckNotifier(
    private val controller: FirmwareHotspotController,
    private val target: FirmwareHotspotTarget,
) {
    suspend operator fun invoke() {
        controller.effects.versionChecked(target, true)
    }
}
