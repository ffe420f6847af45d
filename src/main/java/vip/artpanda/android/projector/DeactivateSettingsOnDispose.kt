package vip.artpanda.android.projector

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

internal class DeactivateSettingsOnDispose(
    private val settingsController: WorkbenchSettingsController,
    // Holds the current presentation callback; it is cleared by invoking it with null.
    private val settingsPresentation: State<(Nothing?) -> Unit>,
) : DisposableEffectResult {
    /**
     * The callback is read from State at disposal time, not when this object was created.
     */
    override fun dispose() {
        settingsController.deactivate()
        settingsPresentation.value(null)
    }
}
