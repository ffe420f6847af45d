/*
 * Filters a Long stream, passing values on to the wrapped collector only when two conditions hold.
 */
package vip.artpanda.android.firmware

import kotlinx.coroutines.flow.FlowCollector

internal class AwaitNetworkChangeCollector(private val collector: FlowCollector<Long>, private val controller: FirmwareHotspotController, private val check: Long) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // Values equal to check, or arriving while the app is not in foreground, are dropped
        // rather than held back.
        if (controller.appInForeground && value != check) {
            collector.emit(value)
        }
    }
}
