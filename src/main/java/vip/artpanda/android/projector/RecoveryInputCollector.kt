/*
 * Flow collector that hands each emitted recovery input to the saved Wi-Fi recovery controller's
 * update.
 */
package vip.artpanda.android.projector

import kotlinx.coroutines.flow.FlowCollector

private class RecoveryInputCollector(private val controller: SavedWifiRecoveryController): FlowCollector<SavedWifiRecoveryInput> { override suspend fun emit(value: SavedWifiRecoveryInput) = controller.update(value) }
