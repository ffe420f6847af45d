/*
 * Restores the model's saved reconnect each time true is emitted; false values do nothing.
 */
package vip.artpanda.android.projector

import kotlinx.coroutines.flow.FlowCollector

internal class SavedReconnectCollector(
    private val model: DeviceViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) model.savedReconnect.restore()
    }
}
