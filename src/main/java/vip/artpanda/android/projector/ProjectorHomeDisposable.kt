/*
 * When the Compose effect is disposed, it closes any open power page, stops home presentation and
 * then releases navigation blocking.
 */
package vip.artpanda.android.projector

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class ProjectorHomeDisposable(
    private val model: DeviceViewModel,
    private val powerPage: MutableState<ProjectorPowerControlController?>,
    private val blocksNavigation: State<(Boolean) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        powerPage.value?.let(model::closePowerControl)
        model.homeRuntime.stopPresentation()
        // Uses whichever callback is current at dispose time.
        blocksNavigation.value.invoke(false)
    }
}
