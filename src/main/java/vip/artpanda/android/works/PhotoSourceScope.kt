/*
 * Storage that belongs to an owner, can check that it is still active, and resolves image names to
 * files.
 */
package vip.artpanda.android.works

import java.io.File

interface PhotoSourceScope {
    val owner: ProjectOwner

    fun requireActive()

    @Throws(PhotoExportException::class)
    fun imageFile(name: String): File
}
