/*
 * Manages a fixed chain of cache directories under a caches root, and reads and writes named files
 * in the deepest one. open builds the chain (root, PublicCatalog, a digest-named folder,
 * inspiration), creates any missing level and rejects any level that exists but is not a
 * directory. Every later read or write checks the chain again without following links. Each name
 * goes through file, which allows only a single path segment. A write goes to a random hidden
 * temporary file, is synced, and is then moved atomically over the target.
 */
package vip.artpanda.android.inspiration

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import java.util.UUID

class PublicCatalogDirectory private constructor(
    val directory: File,
    private val parents: List<File>,
) {
    fun requireDirectory() {
        // With NOFOLLOW_LINKS, a symbolic link put in place of any level fails this check, so
        // callers get an IOException.
        if (parents.any { !Files.isDirectory(it.toPath(), LinkOption.NOFOLLOW_LINKS) }) {
            throw IOException("Public catalog directory unavailable")
        }
    }

    fun file(name: String): File {
        // Rejecting separators, dot names and control characters keeps the result a direct child
        // of directory; for example, "../x" or "a/b" throws IllegalArgumentException.
        require(
            name.isNotEmpty() &&
                name != "." &&
                name != ".." &&
                name.none { it == '/' || it == '\\' || it.isISOControl() },
        )
        return File(directory, name)
    }

    fun read(name: String, maximum: Int): ByteArray? {
        requireDirectory()
        return readCatalogFile(file(name), maximum)
    }

    fun atomicWrite(name: String, bytes: ByteArray) {
        requireDirectory()
        val target = file(name)
        // The target is checked before any bytes are written, so a target that is a directory or a
        // link fails before a temporary file is created.
        checkTarget(target)
        val temporary = file(".${UUID.randomUUID()}.tmp")
        try {
            FileOutputStream(temporary).use { stream ->
                stream.write(bytes)
                // The bytes are synced to storage before the rename makes them visible under the
                // target name.
                stream.fd.sync()
            }
            // The chain and the target are checked again because they can change while the bytes
            // are being written.
            requireDirectory()
            checkTarget(target)
            Files.move(
                temporary.toPath(),
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (throwable: Throwable) {
            // On any failure the temporary file is removed and the first error is thrown again,
            // and the move has not replaced the target.
            Files.deleteIfExists(temporary.toPath())
            throw throwable
        }
        Files.deleteIfExists(temporary.toPath())
    }

    private fun checkTarget(target: File) {
        if (Files.exists(target.toPath(), LinkOption.NOFOLLOW_LINKS) &&
            !Files.isRegularFile(target.toPath(), LinkOption.NOFOLLOW_LINKS)
        ) {
            throw IOException("Public catalog file unavailable")
        }
    }

    companion object {
        fun open(
            cachesRoot: File,
            service: String = "https://api.service.example/api/v1/",
        ): PublicCatalogDirectory {
            // Making the path absolute and normalizing it removes "." and ".." segments before the
            // chain is built.
            val root = cachesRoot.absoluteFile.normalize()
            val catalog = File(root, "PublicCatalog")
            val market = File(catalog, catalogDigest(service))
            val directory = File(market, "inspiration")
            val parents = listOf(root, catalog, market, directory)
            parents.forEach { file ->
                if (Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                    if (!Files.isDirectory(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                        throw IOException("Public catalog directory unavailable")
                    }
                } else {
                    // createDirectories also creates any missing ancestors of root.
                    Files.createDirectories(file.toPath())
                }
            }
            return PublicCatalogDirectory(directory, parents).apply {
                requireDirectory()
            }
        }
    }
}
