/*
 * Reports whether the session token still passes the connection gate.
 */
package vip.artpanda.android.projector

private suspend fun DeviceCoordinator.awaitAccept(token: DeviceSessionToken): Boolean = accepts(token, connectionGate)
