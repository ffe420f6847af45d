/*
 * Holds the catalog constants, decides whether a stored timestamp is still fresh, and lists the
 * per-account inspiration gallery folders under a support root without following symbolic links.
 */
package vip.artpanda.android.inspiration

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import vip.artpanda.android.works.ProjectDate

internal object PublicCatalogStorage {
    const val DEFAULT_SERVICE = "https://api.catalog.example/api/v1/"
    const val FRESHNESS = 600.0
    const val MAX_SNAPSHOT_BYTES = 2 * 1024 * 1024

    fun now(): Double = ProjectDate.now()

    /**
     * The age must be finite and fall in the half-open range zero up to FRESHNESS. For example,
     * storedAt 100 with now 650 gives 550, which is fresh. With now 700 the age is 600, which is
     * stale. A storedAt later than now gives a negative age, which is also stale.
     */
    fun fresh(storedAt: Double?, now: Double = now()): Boolean =
        storedAt != null && storedAt.isFinite() && now.isFinite() && now - storedAt in 0.0..<FRESHNESS

    fun legacyInspirationDirectories(supportRoot: File): List<File> {
        val accounts = File(supportRoot, "Accounts")
        // Returns an empty list when Accounts is missing, is a link or is not a directory.
        if (!Files.isDirectory(accounts.toPath(), LinkOption.NOFOLLOW_LINKS)) return emptyList()
        return accounts.listFiles().orEmpty()
            .filter { Files.isDirectory(it.toPath(), LinkOption.NOFOLLOW_LINKS) }
            .map { File(it, "InspirationGallery") }
            .filter { Files.isDirectory(it.toPath(), LinkOption.NOFOLLOW_LINKS) }
    }
}
