/*
 * Compose DisposableEffect result that stops the interaction controller's presentation when the
 * effect leaves composition or restarts.
 */
package vip.artpanda.android.projector

import androidx.compose.runtime.DisposableEffectResult

internal class StopInteractionOnDispose(
    private val controller: WorkbenchInteractionController,
) : DisposableEffectResult {
    override fun dispose() {
        controller.stopPresentation()
    }
}
