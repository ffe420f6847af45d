/*
 * Passes this removal's session and the given id to tickets.clear and returns its result.
 */
package vip.artpanda.android.projector

private suspend fun ProjectorWifiRemoval.clearOwnedTicket(
    id: String,
) = tickets.clear(session, id)
