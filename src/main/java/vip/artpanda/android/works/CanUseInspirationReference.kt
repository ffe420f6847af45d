/*
 * Wraps the model, the callbacks and the needsDevice state into a no-argument Boolean function, so
 * that each call forwards those captured values to canUseInspiration.
 */
package vip.artpanda.android.works

import androidx.compose.runtime.MutableState

internal class CanUseInspirationReference(
    private val model: ProjectLibraryViewModel,
    private val onSelectProject: (ProjectItem) -> Unit,
    private val onRequestDeviceConnection: () -> Unit,
    private val canProject: () -> Boolean,
    private val needsDevice: MutableState<Boolean>
) : () -> Boolean {
    override fun invoke(): Boolean =
        canUseInspiration(model, onSelectProject, onRequestDeviceConnection, canProject, needsDevice)
}
