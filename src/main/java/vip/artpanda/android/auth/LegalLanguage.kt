package vip.artpanda.android.auth

import java.util.Locale

/**
 * A null preference is accepted, and the result never depends on either argument.
 */
object LegalLanguage {
    // Legal documents are always served in English, whatever the preference or system locale.
    fun forPreference(
        preference: String?,
        system: Locale = Locale.getDefault(),
    ): String = "en"
}
