/*
 * Record gate: the result is exactly the controller's accepts answer for the token.
 */
package vip.artpanda.android.projector

private suspend fun recordAccepts(
  controller: SavedWifiRecoveryController,
  token: Long,
): Boolean = controller.accepts(token)
