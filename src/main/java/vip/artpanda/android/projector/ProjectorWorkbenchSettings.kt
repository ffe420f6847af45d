/*
 * Shows the workbench settings sheet for the device in state.sheet, and turns each id-taking
 * callback into a no-argument action bound to that target's id.
 */
package vip.artpanda.android.projector

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun ProjectorWorkbenchSettingsSheet(
    state: WorkbenchSettingsState,
    onClose: () -> Unit,
    onConfigure: (String) -> Unit,
    onDisconnect: (String) -> Unit,
    onDelete: (String) -> Unit,
) {
    // When sheet is null, no settings sheet is shown and nothing is emitted.
    val target = state.sheet ?: return
    ProjectorWifiSheet(onClose = onClose, heightFraction = 49f / 71f) {
        val device = target.device
        val canConfigure = state.canConfigure
        val canForget = state.canForget
        // Each action is remembered, keyed on its callback and target, so it keeps the same
        // identity across recompositions until either changes.
        val configure = remember(onConfigure, target) { { onConfigure(target.id) } }
        val disconnect = remember(onDisconnect, target) { { onDisconnect(target.id) } }
        val delete = remember(onDelete, target) { { onDelete(target.id) } }
        WorkbenchSettingsContent(
            device = device,
            canConfigure = canConfigure,
            canForget = canForget,
            onClose = onClose,
            onConfigure = configure,
            onDisconnect = disconnect,
            onDelete = delete,
            wifi = state.wifi,
        )
    }
}
