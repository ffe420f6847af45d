/*
 * Deletes one account's files from each listed namespace under a no-backup root, skipping absent
 * namespaces; remove deletes directory trees depth-first.
 */
package vip.artpanda.android.auth

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.UUID

internal object AccountDeletionFiles {
    private val namespaces = listOf(
        "Accounts",
        "profiles",
        "devices",
        "wifi-capabilities",
        "wifi-devices",
        "selected-projector",
        "wifi-transactions",
        "wifi-removal"
    )

    fun clear(noBackupRoot: File, accountId: String) {
        // Only a UUID already in the exact form UUID.toString prints passes, so the id holds no
        // separators or dots.
        require(UUID.fromString(accountId).toString() == accountId)
        val root = noBackupRoot.toPath().toAbsolutePath().normalize()
        require(Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS))
        namespaces.forEach { namespace ->
            val parent = root.resolve(namespace)
            // Missing namespaces are skipped; an existing non-directory or symlink fails the
            // require below.
            if (!Files.exists(parent, LinkOption.NOFOLLOW_LINKS)) return@forEach
            require(Files.isDirectory(parent, LinkOption.NOFOLLOW_LINKS))
            val target = parent.resolve(accountId).normalize()
            // The target must be a direct child of the namespace and stay inside the root.
            require(target.parent == parent && target.startsWith(root))
            remove(target)
        }
    }

    private fun remove(path: Path) {
        // Children go first so the directory is empty at deletion; a symlink is deleted, never
        // followed.
        if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            Files.newDirectoryStream(path).use { entries ->
                entries.forEach(::remove)
            }
        }
        Files.deleteIfExists(path)
    }
}
