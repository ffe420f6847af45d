/*
 * Removes the entry with this id from the current session's catalog through the catalog store.
 */
package vip.artpanda.android.projector

internal suspend fun DeviceCoordinator.forgetCatalog(id: String): DeviceCatalog? =
    catalogStore.update(sessionId) { it.forget(id) }
