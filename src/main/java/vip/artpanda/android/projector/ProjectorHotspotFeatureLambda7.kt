/*
 * Bundles a string, coordinator, result launcher and Compose state holders into a no-argument
 * callback whose invoke forwards all six, in constructor order, to hotspotLambda7.
 */
package vip.artpanda.android.projector

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class ProjectorHotspotFeatureLambda7(
    private val value: String,
    private val coordinator: HotspotCoordinator,
    private val launcher: ManagedActivityResultLauncher<*, *>,
    private val overlayChanged: State<*>,
    private val pendingPermission: MutableState<*>,
    private val pendingTarget: MutableState<*>
) : Function0<Unit> {
    /**
     * Repeated calls reuse the same captured holders rather than snapshots of their values.
     */
    override fun invoke() = hotspotLambda7(value, coordinator, launcher, overlayChanged, pendingPermission, pendingTarget)
}
