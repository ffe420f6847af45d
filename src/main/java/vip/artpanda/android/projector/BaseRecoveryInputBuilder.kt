/*
 * Builds a recovery input from the plan, peer, power, flags and Wi-Fi page, and stores the derived
 * recovery plan in the model's wifiRecoveryPlan.
 */
package vip.artpanda.android.projector

/**
 * && binds before ||, so any open page blocks, and presentation.second blocks only when offline.
 */
internal class BaseRecoveryInputBuilder(private val model: DeviceViewModel) { operator fun invoke(plan: SavedReconnectPlan?, peer: WifiLiveConnection?, power: PowerUiState, addition: Pair<Pair<Boolean, Boolean>, Boolean>, page: WifiPage): SavedWifiRecoveryInput { val (presentation, searchVisible) = addition; val recovery = model.recoveryPlanFor(plan, peer); model.wifiRecoveryPlan.value = recovery; val online = searchVisible && peer?.link?.connected?.value == true; val blocked = presentation.second && !online || page != WifiPage.CLOSED; return SavedWifiRecoveryInput(recovery, peer, power, presentation.first, blocked, manualWifiActive = page != WifiPage.CLOSED, deviceSearch = online) } }
