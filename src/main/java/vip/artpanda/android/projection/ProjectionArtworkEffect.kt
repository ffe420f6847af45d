package vip.artpanda.android.projection

/**
 * The artwork effect of the draft. Line art and grayscale are flags that toggle independently, so
 * their combination is a value of its own; ORIGINAL has neither.
 */
enum class ProjectionArtworkEffect(val wire: String, private val lineArt: Boolean, private val grayscale: Boolean) {
    ORIGINAL("original", false, false),
    LINE_ART("lineArt", true, false),
    BLACK_WHITE("blackWhite", false, true),
    LINE_ART_BLACK_WHITE("lineArtBlackWhite", true, true);

    /** True when every flag of [effect] is set here; ORIGINAL is enabled only as itself. */
    fun isEnabled(effect: ProjectionArtworkEffect): Boolean =
        if (effect == ORIGINAL) this == ORIGINAL else (!effect.lineArt || lineArt) && (!effect.grayscale || grayscale)

    /** Switches the flags of [effect] and keeps the others. */
    fun toggling(effect: ProjectionArtworkEffect): ProjectionArtworkEffect =
        entries.first { it.lineArt == (lineArt != effect.lineArt) && it.grayscale == (grayscale != effect.grayscale) }
}
