/*
 * Deactivates the device model whenever an emitted session id differs from the model's own session
 * id.
 */
package vip.artpanda.android.projector

import kotlinx.coroutines.flow.FlowCollector

internal class SessionChangeCollector(
    private val model: DeviceViewModel,
) : FlowCollector<String?> {
    override suspend fun emit(id: String?) {
        if (id == model.session.id) return
        model.deactivate()
    }
}
