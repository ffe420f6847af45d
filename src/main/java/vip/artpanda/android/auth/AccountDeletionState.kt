/*
 * Immutable deletion screen state whose derived flags gate confirm, restart and status queries.
 */
package vip.artpanda.android.auth

data class AccountDeletionState(
    val visible: Boolean = false,
    val loading: Boolean = true,
    val busy: Boolean = false,
    val session: AccountSession? = null,
    val prepared: DeletionPrepared? = null,
    val record: DeletionRecord? = null,
    val receipt: DeletionReceipt? = null,
    val issue: DeletionIssue? = null
) {
    /**
     * With no record, a prepared result and a session suffice; with a record, the receipt status
     * must also be "prepared".
     */
    val canConfirm: Boolean get() =
        prepared != null &&
            record?.let { receipt?.status == "prepared" } != false &&
            session != null

    val canRestart: Boolean get() = receipt?.status == "expired"
    /**
     * A record with no receipt yet also counts.
     */
    val needsQuery: Boolean get() =
        record != null && receipt?.status !in setOf("prepared", "expired", "completed")
}
