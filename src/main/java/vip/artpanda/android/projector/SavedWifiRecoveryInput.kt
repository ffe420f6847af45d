/*
 * Holds the saved Wi-Fi recovery inputs as vals; plan and peer must be passed but may be null, and
 * appForeground defaults to foreground.
 */
package vip.artpanda.android.projector

data class SavedWifiRecoveryInput(
  val plan: SavedReconnectPlan?,
  val peer: WifiLiveConnection?,
  val power: PowerUiState = PowerUiState(),
  val foreground: Boolean = false,
  val blocked: Boolean = false,
  val provisioningPending: Boolean = false,
  val manualWifiActive: Boolean = false,
  val appForeground: Boolean = foreground,
  val deviceSearch: Boolean = false,
)
