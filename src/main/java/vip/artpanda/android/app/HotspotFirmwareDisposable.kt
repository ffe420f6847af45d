/*
 * On disposal, marks the hotspot firmware as not presented, passing along the appForeground value
 * captured at creation.
 */
package vip.artpanda.android.app

import androidx.compose.runtime.DisposableEffectResult

private class HotspotFirmwareDisposable(
    private val runtime: AccountAppRuntime,
    private val appForeground: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        runtime.hotspotFirmware.present(false, appForeground)
    }
}
