/*
 * Refreshes the coordinator on each Unit emission, but drops any emission that arrives while the
 * state is busy.
 */
package vip.artpanda.android.projector

import kotlinx.coroutines.flow.FlowCollector

private class StateObserver<T>(private val coordinator: HotspotCoordinator) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        if (!coordinator.state.value.busy) coordinator.refresh()
    }
}
