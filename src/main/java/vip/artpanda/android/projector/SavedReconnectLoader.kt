/*
 * Builds one SavedReconnectHistory for the current session from four stores read in turn: catalog,
 * selected-projector snapshot, Wi-Fi device records and capability records. Each read is keyed by
 * model.session.id.
 */
package vip.artpanda.android.projector

import kotlinx.coroutines.CoroutineScope

internal class SavedReconnectLoader(private val model: DeviceViewModel) {
    suspend operator fun invoke(scope: CoroutineScope): SavedReconnectHistory =
        SavedReconnectHistory(
            model.catalog.read(model.session.id),
            model.selectedProjector.snapshot(model.session.id),
            model.wifiDevices.records(model.session.id),
            model.capabilities.records(model.session.id),
        )
}
