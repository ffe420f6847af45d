/*
 * Suspending call that stores the locale fixed at construction in the activity's model.
 */
package vip.artpanda.android

internal class LegalLocaleSetter(
    private val activity: MainActivity,
    private val legalLocale: String,
) {
    suspend operator fun invoke() {
        activity.model.setLegalLocale(legalLocale)
    }
}
