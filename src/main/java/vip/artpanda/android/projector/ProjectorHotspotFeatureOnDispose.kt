/*
 * Cleanup that Compose runs when the disposable effect returning it leaves composition or restarts
 * on changed keys.
 */
package vip.artpanda.android.projector

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class ProjectorHotspotFeatureOnDispose(
    private val coordinator: HotspotCoordinator,
    private val pendingPermissionDelegate: MutableState<*>,
    private val overlayChangedDelegate: State<*>
) : DisposableEffectResult {
    /**
     * Clears the pending permission, cancels coordinator work, then reports false through the
     * overlay callback, in that order.
     */
    override fun dispose() {
        setPendingPermission(pendingPermissionDelegate, null)
        coordinator.cancelPendingWork()
        overlayChanged(overlayChangedDelegate).invoke(false)
    }
}
