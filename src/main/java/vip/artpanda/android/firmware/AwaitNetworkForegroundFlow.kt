/*
 * Wraps a Unit flow so each collect call filters upstream signals through a new
 * AwaitNetworkForegroundCollector, keeping only foreground signals for which changed() holds.
 */
package vip.artpanda.android.firmware

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AwaitNetworkForegroundFlow(private val flow: Flow<Unit>, private val controller: FirmwareHotspotController, private val changed: () -> Boolean) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        flow.collect(AwaitNetworkForegroundCollector(collector, controller, changed))
    }
}
