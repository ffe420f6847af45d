/*
 * Maps display text back to a localized string. An exact appStringResources match wins. Failing
 * that, CJK text is tried against each AppTextPatterns entry in order, and unmatched text is
 * returned unchanged.
 */
package vip.artpanda.android.ui

object AppTextResolver {
    fun resolve(text: String, format: (Int, Array<out Any?>) -> String): String {
        appStringResources[text]?.let { return format(it, emptyArray<Any>()) }
        // Only text containing CJK characters can match a localized pattern.
        if (text.none { it.code in 0x3400..0x9FFF }) return text
        return AppTextPatterns.firstNotNullOfOrNull { pattern -> pattern.arguments(text)?.let { pattern.resource to it } }
            ?.let { (resource, arguments) -> format(resource, arguments) } ?: text
    }
}
