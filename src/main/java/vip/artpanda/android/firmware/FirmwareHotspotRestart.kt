/*
 * Calls onRestart only if the controller's prepareRestart returns true.
 */
package vip.artpanda.android.firmware

import androidx.compose.runtime.MutableState

internal suspend fun restartFirmwareHotspot(
    controller: FirmwareHotspotController,
    onRestart: () -> Unit,
    restarting: MutableState<Boolean>,
) {
    try {
        if (controller.prepareRestart()) onRestart()
    } finally {
        // Clears the flag even when preparation returns false, throws or is cancelled.
        restarting.value = false
    }
}
