/*
 * Discards each Long value and emits Unit instead, so downstream learns only that an emission
 * happened.
 */
package vip.artpanda.android.firmware

import kotlinx.coroutines.flow.FlowCollector

internal class AwaitNetworkUnitCollector(private val collector: FlowCollector<Unit>) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        collector.emit(Unit)
    }
}
