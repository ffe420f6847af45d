/*
 * Has the same capture-and-forward shape as OpenProjectActionReference: it binds the model, the
 * callbacks and needsDevice into a (ProjectItem) -> Unit function that calls open with the given
 * item.
 */
package vip.artpanda.android.works

import androidx.compose.runtime.MutableState

internal class OpenProjectReference(
    private val model: ProjectLibraryViewModel,
    private val onSelectProject: (ProjectItem) -> Unit,
    private val onRequestDeviceConnection: () -> Unit,
    private val canProject: () -> Boolean,
    private val onProject: (ProjectItem) -> Unit,
    private val needsDevice: MutableState<Boolean>
) : (ProjectItem) -> Unit {
    override fun invoke(item: ProjectItem) {
        open(model, onSelectProject, onRequestDeviceConnection, canProject, onProject, needsDevice, item)
    }
}
