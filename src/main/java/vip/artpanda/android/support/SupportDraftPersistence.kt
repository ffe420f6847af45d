package vip.artpanda.android.support

/** Stores the support text draft that has not been delivered yet. */
internal interface SupportDraftPersistence {
    /** Returns the stored text draft, if any. */
    suspend fun read(): SupportSubmission?

    /** Stores the text draft, or removes it for null. */
    suspend fun write(request: SupportSubmission?)
}
