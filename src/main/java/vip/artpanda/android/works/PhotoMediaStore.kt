/*
 * Manages a media entry by the string id that `insert` returns: open that id for output, then
 * publish it with a byte count or remove it.
 */
package vip.artpanda.android.works

import java.io.FileNotFoundException
import java.io.OutputStream

interface PhotoMediaStore {
    @Throws(PhotoExportException::class)
    fun insert(photo: PreparedPhoto): String

    @Throws(FileNotFoundException::class, PhotoExportException::class)
    fun open(id: String): OutputStream

    fun publish(id: String, bytes: Long): Boolean

    fun remove(id: String)
}
