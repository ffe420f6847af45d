/*
 * Saves a ticket for this id and count, built from removal's account and its wall clock in epoch
 * millis, under removal's session, and returns whether the store accepted it.
 */
package vip.artpanda.android.projector

internal class SaveTicketEffect(
    private val removal: ProjectorWifiRemoval,
    private val id: String,
    private val count: Int,
) {
    suspend operator fun invoke(): Boolean = removal.tickets.save(
        scopeId = removal.session,
        ticket = WifiRemovalTicket(
            account = removal.account,
            identity = id,
            updatedAtEpochMillis = removal.wallClock().toLong(),
            count = count,
        ),
    )
}
