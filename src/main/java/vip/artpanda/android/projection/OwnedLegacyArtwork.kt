package vip.artpanda.android.projection

/** Artwork files an owner kept from an older storage layout; null when a name is absent. */
interface OwnedLegacyArtwork {
    fun read(name: String): ByteArray?
}
