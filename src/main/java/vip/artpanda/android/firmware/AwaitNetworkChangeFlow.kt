/*
 * Wraps a Long flow so each collect call routes upstream values through a new
 * AwaitNetworkChangeCollector, which drops values seen while backgrounded or equal to check.
 */
package vip.artpanda.android.firmware

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AwaitNetworkChangeFlow(private val flow: Flow<Long>, private val controller: FirmwareHotspotController, private val check: Long) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        flow.collect(AwaitNetworkChangeCollector(collector, controller, check))
    }
}
