/*
 * Bundles a QR code, coordinator, result launcher and Compose state holders into a no-argument
 * callback whose invoke forwards all six, in constructor order, to hotspotLambda4.
 */
package vip.artpanda.android.projector

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class ProjectorHotspotFeatureLambda4(
    private val code: HotspotQrCode,
    private val coordinator: HotspotCoordinator,
    private val launcher: ManagedActivityResultLauncher<*, *>,
    private val overlayChanged: State<*>,
    private val pendingPermission: MutableState<*>,
    private val pendingTarget: MutableState<*>
) : Function0<Unit> {
    /**
     * Every call passes the same holder objects, so their contents are read when invoked, not
     * fixed at construction.
     */
    override fun invoke() = hotspotLambda4(code, coordinator, launcher, overlayChanged, pendingPermission, pendingTarget)
}
