/*
 * Loads the WifiRemovalTicket stored for this id from removal's ticket store, scoped to removal's
 * session.
 */
package vip.artpanda.android.projector

internal class LoadTicketEffect(
    private val removal: ProjectorWifiRemoval,
    private val id: String,
) {
    suspend operator fun invoke(): WifiRemovalTicket = removal.tickets.load(removal.session, id)
}
