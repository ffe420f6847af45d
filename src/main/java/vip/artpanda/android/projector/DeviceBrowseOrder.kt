/*
 * Sorts discovered projectors by name in natural order, so digit runs compare by numeric value and
 * other text uses the default locale's collator; the address breaks full ties.
 */
package vip.artpanda.android.projector

import java.text.Collator

/** Human-oriented order: localized text with numeric magnitudes. */
internal object DeviceBrowseOrder : Comparator<DiscoveredProjector> {
    override fun compare(a: DiscoveredProjector, b: DiscoveredProjector): Int {
        val left = chunks(a.name)
        val right = chunks(b.name)
        val collator = Collator.getInstance()
        for (index in 0 until minOf(left.size, right.size)) {
            val leftChunk = left[index]
            val rightChunk = right[index]
            // Leading zeros are trimmed, then the shorter digit run is smaller and equal lengths
            // compare lexically, so "9" precedes "10" and "007" equals "7".
            val order = if (leftChunk[0] in '0'..'9' && rightChunk[0] in '0'..'9') {
                val a = leftChunk.trimStart('0').ifEmpty { "0" }
                val b = rightChunk.trimStart('0').ifEmpty { "0" }
                a.length.compareTo(b.length).takeIf { it != 0 } ?: a.compareTo(b)
            } else {
                collator.compare(leftChunk, rightChunk)
            }
            if (order != 0) return order
        }
        // When every shared chunk is equal, the name with fewer chunks sorts first.
        return if (left.size != right.size) left.size.compareTo(right.size)
        else a.address.compareTo(b.address)
    }

    private fun chunks(name: String) = Regex("[0-9]+|[^0-9]+")
        .findAll(name)
        .map { it.value }
        .toList()
}
