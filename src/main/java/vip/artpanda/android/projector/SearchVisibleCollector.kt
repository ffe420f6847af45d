/*
 * Forwards only the searchVisible flag of each DeviceUiState to the downstream Boolean collector.
 */
package vip.artpanda.android.projector

import kotlinx.coroutines.flow.FlowCollector

internal class SearchVisibleCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<DeviceUiState> {
    override suspend fun emit(value: DeviceUiState) {
        downstream.emit(value.searchVisible)
    }
}
