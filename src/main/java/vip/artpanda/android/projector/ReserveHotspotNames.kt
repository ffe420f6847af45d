/*
 * Marks a hotspot name as explicitly allowed in the saved history. The update is guarded to apply
 * only while the model is owner and the edit is still accepted. A null result from the guarded
 * update becomes a CancellationException.
 */
package vip.artpanda.android.projector

import java.util.concurrent.CancellationException

internal suspend fun reserveHotspotNames(
    model: DeviceViewModel,
    edit: SelectedProjectorEdit,
    name: String,
): HotspotSavedNames =
    model.hotspotHistory.updateGuarded(
        current = { model.ownerNow() && model.selectedProjector.accepts(edit) },
        transform = { current -> current.allowExplicit(name) },
    ) ?: throw CancellationException()
