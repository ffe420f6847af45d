/*
 * When saved Wi-Fi recovery becomes READY for the live connection while the model is owner and the
 * Wi-Fi page is closed, clears the phone Wi-Fi request and returns home to Bluetooth mode.
 */
package vip.artpanda.android.projector

import kotlinx.coroutines.flow.FlowCollector

internal class WifiRecoveryCollector(private val model: DeviceViewModel) : FlowCollector<SavedWifiRecoveryState> {
    override suspend fun emit(recovery: SavedWifiRecoveryState) {
        if (!model.ownerNow()) return
        if (recovery.phase != SavedWifiRecoveryPhase.READY) return
        if (recovery.context != model.coordinator.liveConnection.value?.context) return
        if (model.wifi.page.value != WifiPage.CLOSED) return
        model.phoneWifiRequest.value = false
        // With search visible, only the request is cleared and home, search and addition stay as
        // they are.
        if (model.coordinator.state.value.searchVisible) return
        model.homeFlow.value = ProjectorHomeFlow(ProjectorHomeMode.BLUETOOTH)
        model.coordinator.closeSearch()
        model.addition.close()
    }
}
