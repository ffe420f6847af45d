package vip.artpanda.android.auth

/**
 * Clears the stored deletion record when the flow is restarted.
 */
suspend fun AccountDeletionViewModel.clearStoreOnRestart() {
    // Same clearing as on dismiss, so a restarted flow starts without a record.
    store.clear()
}
