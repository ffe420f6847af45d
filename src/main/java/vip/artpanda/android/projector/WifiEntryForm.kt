/*
 * Holds the Wi-Fi entry form as a StateFlow. The form moves from the network list to PASSWORD for
 * a scanned network, or to OTHER for manual entry. Each edit method checks the current step or
 * security value first, so input arriving in the wrong step is ignored. reset returns to the
 * default state.
 */
package vip.artpanda.android.projector

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class WifiEntryForm {
    private val mutable = MutableStateFlow(WifiEntryState())
    val state: StateFlow<WifiEntryState> = mutable.asStateFlow()

    fun select(network: ScannedWifiNetwork, list: WifiListState): Boolean {
        // Selection only counts against a READY list that still contains the network.
        if (list.phase != WifiListPhase.READY || network !in list.networks) return false
        val reason = WifiOnboardingPolicy.networkReason(network, list.supportsR4)
        if (reason != null) {
            mutable.update { it.copy(selectionError = reason) }
            return false
        }
        // bandVerified is set only on this path. network.ssid!! throws if the network has no SSID.
        mutable.value = WifiEntryState(WifiEntryStep.PASSWORD, network.ssid!!, security = network.security, bandVerified = true)
        return true
    }

    fun other(list: WifiListState): Boolean {
        if (!canEnterManual(list)) return false
        mutable.value = WifiEntryState(WifiEntryStep.OTHER)
        return true
    }

    fun editSsid(value: String) { if (state.value.step == WifiEntryStep.OTHER) mutable.update { it.copy(ssid = value, recoveryMessage = null) } }
    /**
     * Edits are ignored while security is 0. edited stays true once any non-empty value is typed,
     * and only non-empty input clears recoveryMessage.
     */
    fun editPassword(value: String) { if (state.value.step != WifiEntryStep.NETWORKS && state.value.security != 0) mutable.update { it.copy(password = value, edited = it.edited || value.isNotEmpty(), recoveryMessage = if (value.isEmpty()) it.recoveryMessage else null) } }
    /**
     * Flips between 0 and 2, and any other security value becomes 0. The password is cleared
     * because it belonged to the previous setting.
     */
    fun toggleSecurity(r4: Boolean) { if (r4 && state.value.step == WifiEntryStep.OTHER) mutable.update { it.copy(security = if (it.security == 0) 2 else 0, password = "") } }
    fun clearSelectionError() { mutable.update { it.copy(selectionError = null) } }
    /**
     * The password is dropped so the user must retype it after a failure.
     */
    fun failed(message: String?) { mutable.update { it.copy(password = "", recoveryMessage = message) } }
    fun clearPassword() { mutable.update { it.copy(password = "") } }
    fun reset() { mutable.value = WifiEntryState() }

    companion object {
        /**
         * && binds tighter than ||, so READY alone suffices, while FAILED needs allowsManualEntry
         * true. A null failure gives false.
         */
        fun canEnterManual(list: WifiListState) = list.phase == WifiListPhase.READY || list.phase == WifiListPhase.FAILED && list.failure?.allowsManualEntry == true
        /**
         * sortedBy is stable, so networks with the same match rank keep their scan order.
         */
        fun displayedNetworks(list: WifiListState, phoneSsid: String) = list.networks.sortedBy { PhoneWifiMatch.match(phoneSsid, it.ssidBytes, it.channel).ordinal }
    }
}
