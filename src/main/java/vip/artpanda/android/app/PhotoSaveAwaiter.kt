/*
 * Suspends on PhotoWritePermission.await for the given owner and returns its Boolean outcome
 * unchanged.
 */
package vip.artpanda.android.app

import vip.artpanda.android.works.PhotoWritePermission
import vip.artpanda.android.works.ProjectOwner

class PhotoSaveAwaiter(private val permission: PhotoWritePermission) : suspend (ProjectOwner) -> Boolean {
    override suspend fun invoke(owner: ProjectOwner) = permission.await(owner)
}
