/*
 * When the composable effect is disposed, this calls the controller's present with both flags
 * false.
 */
package vip.artpanda.android.support

import androidx.compose.runtime.DisposableEffectResult

class SupportDisposeEffect(
    private val controller: SupportController,
) : DisposableEffectResult {
    override fun dispose() {
        controller.present(false, false)
    }
}
