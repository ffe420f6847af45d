/*
 * Compose DisposableEffect result that stops the projection mode controller's presentation when
 * the effect leaves composition or restarts.
 */
package vip.artpanda.android.projector

import androidx.compose.runtime.DisposableEffectResult

internal class StopPresentationOnDispose(
    private val modeController: WorkbenchProjectionModeController,
) : DisposableEffectResult {
    override fun dispose() {
        modeController.stopPresentation()
    }
}
