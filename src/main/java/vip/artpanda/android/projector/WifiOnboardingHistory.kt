/*
 * New-versus-saved device policy for expected identity and transactions.
 */
package vip.artpanda.android.projector

enum class WifiOnboardingHistory {
    NEW_DEVICE,
    SAVED_DEVICE;

    fun expected(live: String?, saved: String?): String? = if (this == SAVED_DEVICE && saved != null) saved else live

    /**
     * A stored zero always fails; NEW_DEVICE also needs stored to equal submittedInFlow.
     */
    fun allowsTransaction(stored: Long, submittedInFlow: Long?): Boolean =
        stored != 0L && (this == SAVED_DEVICE || submittedInFlow != null && stored == submittedInFlow)
}
