/*
 * Adapts a DeviceUiState collector so that only each state's catalogLoaded flag goes downstream.
 */
package vip.artpanda.android.projector

import kotlinx.coroutines.flow.FlowCollector

internal class CatalogLoadedCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<DeviceUiState> {
    override suspend fun emit(value: DeviceUiState) {
        downstream.emit(value.catalogLoaded)
    }
}
