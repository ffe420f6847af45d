/*
 * Stores a discovered projector's name and address with a wallClock timestamp.
 */
package vip.artpanda.android.projector

private suspend fun DeviceCoordinator.rememberProjector(current: DiscoveredProjector): DeviceCatalog =
    catalogStore.update(sessionId) { catalog -> catalog.remember(current.name, current.address, wallClock()) }
