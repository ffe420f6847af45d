/*
 * Records which preview request is current so that late results can be recognised as stale. begin
 * replaces the current request, cancel drops it, and finish clears it only if it is the same one.
 */
package vip.artpanda.android.inspiration

import java.util.UUID
import vip.artpanda.android.works.ProjectOwner

class InspirationPreviewRequestState {
    data class Request(
        val id: UUID,
        val owner: ProjectOwner,
        val imageIdentity: String,
    )

    var current: Request? = null
        private set

    fun begin(owner: ProjectOwner, imageIdentity: String): Request {
        val request = Request(UUID.randomUUID(), owner, imageIdentity)
        current = request
        return request
    }

    /**
     * Requests with an empty owner account, session or image identity are rejected as well.
     */
    fun accepts(request: Request, active: ProjectOwner?, visible: Boolean, cancelled: Boolean): Boolean =
        current == request && request.owner.account.isNotEmpty() && request.owner.session.isNotEmpty() &&
            request.imageIdentity.isNotEmpty() && request.owner == active && visible && !cancelled

    fun cancel() {
        current = null
    }

    fun finish(request: Request): Boolean {
        if (current != request) return false
        current = null
        return true
    }
}
