/*
 * Stand-in for the phone's media provider (MediaStore), which Robolectric lacks: a plain
 * ContentProvider for the "media" authority, not the phone's gallery (nothing is scanned, indexed
 * or shown). insert keeps a row of the values given (display name, MIME type, relative path,
 * pending flag, ...) under a new id, openFile opens that row's own file (kept under the app's
 * files dir, "media-stand-in/<id>"), update changes a row's values, delete drops the row and its
 * file, and query reads rows back with _size the file's length. Selections are not read: a query
 * or change addresses one item's uri or the whole collection. install() registers it through
 * Robolectric for the app's resolver (AppLauncher.Phone does so); tests read what was saved
 * through [rows] and [file].
 */
package vip.artpanda.android.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.BaseColumns
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowContentResolver

class MediaStoreStandIn : ContentProvider() {
    private val table = ConcurrentSkipListMap<Long, ContentValues>()
    private val ids = AtomicLong()

    /** The rows kept, in insertion order; each holds its _id. */
    val rows: List<ContentValues> get() = table.values.map(::ContentValues)

    /** The file written for the row [id]. */
    fun file(id: Long) = File(context!!.filesDir, "media-stand-in/$id")

    override fun onCreate() = true

    override fun getType(uri: Uri): String? = addressed(uri).singleOrNull()?.second?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = ids.incrementAndGet()
        table[id] = ContentValues(values ?: ContentValues()).apply { put(BaseColumns._ID, id) }
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = ContentUris.parseId(uri)
        if (id !in table) throw FileNotFoundException("no media row $uri")
        val file = file(id).apply { parentFile!!.mkdirs() }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val found = addressed(uri).map { (id, row) -> ContentValues(row).apply { put(MediaStore.MediaColumns.SIZE, file(id).length()) } }
        val columns = projection ?: found.flatMap { it.keySet() }.distinct().toTypedArray()
        return MatrixCursor(columns).apply { found.forEach { row -> addRow(columns.map { row.get(it) }) } }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        addressed(uri).onEach { (_, row) -> values?.let(row::putAll) }.size

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        addressed(uri).onEach { (id, _) -> table.remove(id); file(id).delete() }.size

    /** One item's row when [uri] ends in an id, else every row of the collection. */
    private fun addressed(uri: Uri): List<Pair<Long, ContentValues>> {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return table.entries.map { it.key to it.value }
        return listOfNotNull(table[id]?.let { id to it })
    }

    companion object {
        /** Registers a new, empty stand-in as the provider of the media authority. */
        fun install(): MediaStoreStandIn = Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)

        /** The stand-in the app's resolver reaches now. */
        fun installed(): MediaStoreStandIn = ShadowContentResolver.getProvider(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) as MediaStoreStandIn
    }
}
