/*
 * Maps each supported language to the tag stored in preferences and a fixed display title, and
 * chooses one either from a stored tag or from a system locale.
 */
package vip.artpanda.android.profile

import java.util.Locale

enum class AppLanguage(val wire: String, val title: String) {
    SYSTEM("system", "跟随系统"),
    SIMPLIFIED("zh-Hans", "简体中文"),
    TRADITIONAL("zh-Hant", "繁體中文"),
    ENGLISH("en", "English");

    companion object {
        /**
         * A null or unknown tag falls back to SYSTEM.
         */
        fun from(value: String?): AppLanguage =
            entries.firstOrNull { it.wire == value } ?: SYSTEM

        // Chinese locales pick a script by tag, then by region; anything else gets English.
        fun forLogin(systemLocale: Locale?): AppLanguage = when {
            // A null locale also lands here, since its language is then null.
            systemLocale?.language != "zh" -> ENGLISH
            systemLocale.script == "Hans" -> SIMPLIFIED
            systemLocale.script == "Hant" -> TRADITIONAL
            systemLocale.country in setOf("TW", "HK", "MO") -> TRADITIONAL
            else -> SIMPLIFIED
        }
    }
}
