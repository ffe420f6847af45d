/*
 * Turns a positional format such as "%1$s of %2$s" into a regex and reads the argument values back
 * out of text built from it. It also keeps the string resource id of that format. Slots are found
 * once, at construction.
 */
package vip.artpanda.android.ui

import androidx.annotation.StringRes
import kotlin.text.Regex
import kotlin.text.RegexOption

class AppTextPattern(
    pattern: String,
    @StringRes resId: Int
) {
    val source = pattern
    @StringRes val resource = resId

    private val slots = "%([1-9][0-9]*)\\\$s".toRegex().findAll(source).toList()

    // The format string as a regex, with one lazy capture group per %n$s slot.
    private val pattern = buildString {
        var cursor = 0
        slots.forEach {
            append(Regex.escape(source.substring(cursor, it.range.first)))
            append("(.*?)")
            cursor = it.range.last + 1
        }
        append(Regex.escape(source.substring(cursor)))
    }.toRegex(RegexOption.DOT_MATCHES_ALL)

    fun arguments(text: String): Array<String>? {
        val groups = pattern.matchEntire(text) ?: return null
        // The array is as long as the highest slot number, so %1$s with %3$s leaves index 1 as "".
        // A repeated slot keeps its last capture.
        val values = Array(slots.maxOfOrNull { it.groupValues[1].toInt() } ?: 0) { "" }
        slots.forEachIndexed { index, slot ->
            values[slot.groupValues[1].toInt() - 1] = groups.groupValues[index + 1]
        }
        return values
    }
}
