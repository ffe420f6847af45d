/*
 * Readback gate: the result is exactly the controller's accepts answer for the token.
 */
package vip.artpanda.android.projector

private suspend fun readbackAccepts(
  controller: SavedWifiRecoveryController,
  token: Long,
): Boolean = controller.accepts(token)
