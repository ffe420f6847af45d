package vip.artpanda.android.firmware

/** Minimal, fail-closed parser for the root build metadata of an HTML document. */
object ServedFirmwareMetadata {
    const val MAX_DOCUMENT_BYTES: Int = 3 * 1024 * 1024

    /**
     * An unterminated comment is removed up to the end of the prefix.
     */
    private val comments = Regex("""<!--[\s\S]*?(?:-->|$)""")
    /**
     * The html tag must come first, with at most a doctype before it. A tag longer than 8192
     * characters fails to match.
     */
    private val root = Regex(
        """\A\s*(?:<!doctype\s+html[^>]*>\s*)?(<html(?=[\s>])[^>]{0,8192}>)""",
        RegexOption.IGNORE_CASE,
    )
    private val attribute = Regex(
        """\s+([A-Za-z_:][A-Za-z0-9_:.-]*)(?:\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s"'=<>`]+)))?""",
    )

    /** Returns the exact root tag of a small, bounded HTML document. Non-HTML, empty and
     *  oversized documents return null. */
    private fun rootTag(bytes: ByteArray): String? {
        if (bytes.isEmpty() || bytes.size > MAX_DOCUMENT_BYTES) return null
        // Inspecting a finite prefix keeps parsing bounded, even for an unterminated comment.
        val prefix = bytes.copyOfRange(0, minOf(bytes.size, 16_384)).toString(Charsets.UTF_8)
        val withoutComments = comments.replace(prefix, "")
        val start = withoutComments.indexOfFirst { !it.isWhitespace() && it != '\uFEFF' }
        val end = withoutComments.indexOfLast { !it.isWhitespace() && it != '\uFEFF' }
        // An all-whitespace document becomes empty, so no root is found.
        val document = if (start in 0..end) withoutComments.substring(start, end + 1) else ""
        return root.find(document)?.groupValues?.get(1)
    }

    internal fun hasHtmlRoot(bytes: ByteArray): Boolean = rootTag(bytes) != null

    /**
     * Parses a root marker such as `data-hc15-web-build="v5"`. The marker must be unique,
     * and any attribute text that cannot be parsed makes the result null.
     */
    fun releaseNumber(bytes: ByteArray): Int? {
        val tag = rootTag(bytes) ?: return null
        // Drops the leading "<html" and the closing '>'.
        val attributes = tag.substring(5, tag.lastIndex)
        var offset = 0
        val markers = mutableListOf<String>()
        while (offset < attributes.length) {
            val tail = attributes.substring(offset).trim()
            // A trailing self-closing '/' is accepted.
            if (tail.isEmpty() || tail == "/") break
            // Each attribute has to start exactly where the previous one ended.
            val match = attribute.find(attributes, offset)?.takeIf { it.range.first == offset } ?: return null
            if (match.groupValues[1].equals("data-hc15-web-build", ignoreCase = true)) {
                // A marker without a value is recorded as empty, which the pattern check then
                // rejects.
                markers += (2..4).firstNotNullOfOrNull { match.groups[it]?.value }.orEmpty()
            }
            offset = match.range.last + 1
        }
        // A missing marker and a repeated marker are both rejected.
        if (markers.size != 1) return null
        val marker = markers.single().trim()
        if (!Regex("""[vV][0-9]{1,10}""").matches(marker)) return null
        // Ten digits can exceed Int, so the value is parsed as a Long first: "v5" gives 5, while
        // "v0" and "v9999999999" give null.
        return marker.drop(1).toLongOrNull()?.takeIf { it in 1..Int.MAX_VALUE.toLong() }?.toInt()
    }
}
