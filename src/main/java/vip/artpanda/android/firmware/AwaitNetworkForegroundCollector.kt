/*
 * Passes Unit signals downstream only when the app is in foreground and the changed callback
 * returns true.
 */
package vip.artpanda.android.firmware

import kotlinx.coroutines.flow.FlowCollector

internal class AwaitNetworkForegroundCollector(private val collector: FlowCollector<Unit>, private val controller: FirmwareHotspotController, private val changed: () -> Boolean) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Because && short-circuits, changed() is only called while in foreground.
        if (controller.appInForeground && changed()) {
            collector.emit(value)
        }
    }
}
