package vip.artpanda.android.auth

/** Keeps the one account deletion in progress; failures are SecureStorageFailure. */
interface DeletionStore {
    fun read(): DeletionRecord?
    fun save(record: DeletionRecord)
    fun clear()
}
