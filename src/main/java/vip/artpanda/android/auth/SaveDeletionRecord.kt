/*
 * Persists a deletion record through the view model's store.
 */
package vip.artpanda.android.auth

internal suspend fun AccountDeletionViewModel.saveDeletionRecord(record: DeletionRecord) {
    store.save(record)
}
