/*
 * Start gate: returns whatever the controller's accepts check reports for the token.
 */
package vip.artpanda.android.projector

private suspend fun startAccepts(
  controller: SavedWifiRecoveryController,
  token: Long,
): Boolean = controller.accepts(token)
