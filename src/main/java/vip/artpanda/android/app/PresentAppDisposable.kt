/*
 * On disposal, tells the runtime's devices that the app is no longer presented.
 */
package vip.artpanda.android.app

import androidx.compose.runtime.DisposableEffectResult

private class PresentAppDisposable(
    private val runtime: AccountAppRuntime,
) : DisposableEffectResult {
    override fun dispose() {
        runtime.devices.presentApp(false)
    }
}
