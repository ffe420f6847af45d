package vip.artpanda.android.projection

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.security.MessageDigest
import vip.artpanda.android.works.ProjectStoragePolicy
import vip.artpanda.android.works.ProjectStorageScope

/** Downloaded layers of generated works, kept as files in the owner's works directory. */
class GeneratedArtworkStorage private constructor(private val works: ProjectStorageScope) {
    fun requireActive() = works.requireActive()

    fun file(name: String): File = works.imageFile(name)

    /** Null when the file is missing, not a regular file, or larger than 24 MiB. */
    fun read(name: String): ByteArray? {
        requireActive()
        val path = file(name).toPath()
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.size(path) > MAXIMUM_BYTES) return null
        return Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS).use { it.readBytes() }
    }

    fun write(name: String, bytes: ByteArray) = works.atomicWrite(file(name), bytes)

    companion object {
        private const val MAXIMUM_BYTES = 25_165_824L

        fun capture(works: ProjectStorageScope): GeneratedArtworkStorage =
            GeneratedArtworkStorage(works).also { it.requireActive() }

        /** The file name of a downloaded address: its SHA-256, so any address gives a safe name. */
        fun key(address: String): String =
            "generated-" + MessageDigest.getInstance("SHA-256").digest(address.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) } + ".image"

        /** The name itself when it is a plain artwork file name, else null. */
        fun safeBasename(name: String?): String? = name?.takeIf { ProjectStoragePolicy.artworkFilename(it) }
    }
}
