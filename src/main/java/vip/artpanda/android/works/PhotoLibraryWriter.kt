/*
 * Asks an owner for permission to add photos, and saves a prepared photo.
 */
package vip.artpanda.android.works

interface PhotoLibraryWriter {
    suspend fun requestAddPermission(owner: ProjectOwner): Boolean

    suspend fun save(photo: PreparedPhoto, checkOwner: () -> Unit)
}
