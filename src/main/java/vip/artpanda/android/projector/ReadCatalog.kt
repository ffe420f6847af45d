/*
 * Loads the device catalog stored for the coordinator's current session.
 */
package vip.artpanda.android.projector

private suspend fun DeviceCoordinator.readCatalog(): DeviceCatalog =
    catalogStore.read(sessionId)
