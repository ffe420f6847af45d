/*
 * Derives a Boolean flow of searchVisible; each collect call subscribes to the source anew through
 * a fresh SearchVisibleCollector.
 */
package vip.artpanda.android.projector

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SearchVisibleFlow(
    private val source: Flow<DeviceUiState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(SearchVisibleCollector(collector))
    }
}
