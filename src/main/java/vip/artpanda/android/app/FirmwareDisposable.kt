/*
 * On disposal, deactivates the runtime's profile first and then marks its firmware as not
 * presented.
 */
package vip.artpanda.android.app

import androidx.compose.runtime.DisposableEffectResult

private class FirmwareDisposable(
    private val runtime: AccountAppRuntime,
) : DisposableEffectResult {
    override fun dispose() {
        runtime.deactivateProfile()
        runtime.firmware.present(false)
    }
}
