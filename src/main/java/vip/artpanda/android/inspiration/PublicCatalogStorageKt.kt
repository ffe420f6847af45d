/*
 * Reads a whole catalog file into memory. It returns null instead of throwing when the path is a
 * link or not a regular file, is empty, exceeds the given limit, or cannot be read.
 */
@file:JvmName("PublicCatalogStorageKt")

package vip.artpanda.android.inspiration

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption

internal fun readCatalogFile(file: File, maximum: Int): ByteArray? {
    if (!Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) return null
    val declaredSize = file.length()
    // A zero length is rejected here, so an empty file never yields an empty array.
    if (declaredSize < 1L || declaredSize > maximum) return null
    // I/O errors become null through getOrNull. The return null inside the loop is a non-local
    // return from readCatalogFile, because use and runCatching are inline.
    return runCatching {
        file.inputStream().use { input ->
            val output = java.io.ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 4)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // The file may have grown since its size was checked.
                if (output.size().toLong() + read > maximum) return null
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        }
    }.getOrNull()
}
