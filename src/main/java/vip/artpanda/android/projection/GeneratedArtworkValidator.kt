package vip.artpanda.android.projection

import java.io.File

/** Tells whether bytes or a stored file hold a decodable image. */
interface GeneratedArtworkValidator {
    fun valid(bytes: ByteArray): Boolean
    fun validFile(file: File): Boolean
}
