/*
 * Maps a DeviceUiState flow to catalogLoaded flags; each collect call wraps its collector in
 * CatalogLoadedCollector and subscribes to the source afresh.
 */
package vip.artpanda.android.projector

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CatalogLoadedFlow(
    private val source: Flow<DeviceUiState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(CatalogLoadedCollector(collector))
    }
}
