/*
 * Bundles a string, coordinator, result launcher and Compose state holders into a no-argument
 * callback whose invoke forwards all six, in constructor order, to hotspotLambda6.
 */
package vip.artpanda.android.projector

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class ProjectorHotspotFeatureLambda6(
    private val value: String,
    private val coordinator: HotspotCoordinator,
    private val launcher: ManagedActivityResultLauncher<*, *>,
    private val overlayChanged: State<*>,
    private val pendingPermission: MutableState<*>,
    private val pendingTarget: MutableState<*>
) : Function0<Unit> {
    /**
     * The holders are passed by reference, so what they contain is not fixed when this object is
     * built.
     */
    override fun invoke() = hotspotLambda6(value, coordinator, launcher, overlayChanged, pendingPermission, pendingTarget)
}
