/*
 * Binds the model, the callbacks and the needsDevice state into a (ProjectItem) -> Unit function,
 * so the open action can be passed around as one value.
 */
package vip.artpanda.android.works

import androidx.compose.runtime.MutableState

internal class OpenProjectActionReference(
    private val model: ProjectLibraryViewModel,
    private val onSelectProject: (ProjectItem) -> Unit,
    private val onRequestDeviceConnection: () -> Unit,
    private val canProject: () -> Boolean,
    private val onProject: (ProjectItem) -> Unit,
    private val needsDevice: MutableState<Boolean>
) : (ProjectItem) -> Unit {
    /**
     * Each call forwards the captured values and the given item to open, in open's argument order.
     */
    override fun invoke(item: ProjectItem) {
        open(model, onSelectProject, onRequestDeviceConnection, canProject, onProject, needsDevice, item)
    }
}
