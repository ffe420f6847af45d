/*
 * Runs SaveTicketEffect in removal's io context and turns a rejected save into an error.
 */
package vip.artpanda.android.projector

import kotlinx.coroutines.withContext

internal class SaveTicketWithContextEffect(
    private val removal: ProjectorWifiRemoval,
    private val id: String,
    private val count: Int,
) {
    suspend operator fun invoke() {
        val saved = withContext(removal.io) { SaveTicketEffect(removal, id, count)() }
        // A false save result becomes a LanException with TARGET_CHANGED, so callers get no flag
        // to check.
        if (!saved) throw LanException(LanError.TARGET_CHANGED)
    }
}
