/*
 * Expires a connected-Wi-Fi observation fifteen seconds after it was seen, unless the controller's
 * revision or observation changed in the meantime.
 */
package vip.artpanda.android.projector

import kotlinx.coroutines.delay

private suspend fun observeConnectedWifi(
  observed: Long,
  controller: SavedWifiRecoveryController,
  token: Long,
  expected: ConnectedWifiObservation,
) {
  // For example, observed 1000 at elapsed 6000 waits 10000 ms, and a deadline already passed
  // clamps to zero.
  val wait = observed + 15_000L - controller.elapsed().toLong()
  delay(wait.coerceAtLeast(0))
  if (token != controller.revision) return
  if (controller.state.value.wifi != expected) return
  // While device search is on, a READY state is left intact.
  if (controller.input.deviceSearch && controller.state.value.phase == SavedWifiRecoveryPhase.READY) return
  controller.mutable.value = controller.state.value.copy(
    phase = if (controller.state.value.phase == SavedWifiRecoveryPhase.READY) SavedWifiRecoveryPhase.PENDING else controller.state.value.phase,
    wifi = ConnectedWifiObservation(),
    error = null,
  )
  controller.completed = false
}
