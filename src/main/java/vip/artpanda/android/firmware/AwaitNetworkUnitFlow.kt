/*
 * Maps a Long flow to a Unit flow by collecting upstream through AwaitNetworkUnitCollector, giving
 * one Unit per value.
 */
package vip.artpanda.android.firmware

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AwaitNetworkUnitFlow(private val flow: Flow<Long>) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        flow.collect(AwaitNetworkUnitCollector(collector))
    }
}
