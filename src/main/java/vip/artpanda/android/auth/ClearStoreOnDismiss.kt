package vip.artpanda.android.auth

/**
 * Clears the stored deletion record when the user dismisses it.
 */
suspend fun AccountDeletionViewModel.clearStoreOnDismiss() {
    // Afterwards readDeletionRecord finds no stored record and returns null.
    store.clear()
}
