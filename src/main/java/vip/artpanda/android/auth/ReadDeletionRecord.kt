package vip.artpanda.android.auth

/**
 * Reads the stored record and returns it validated, or null when none is stored.
 */
suspend fun AccountDeletionViewModel.readDeletionRecord(): DeletionRecord? =
    store.read()?.validate()
