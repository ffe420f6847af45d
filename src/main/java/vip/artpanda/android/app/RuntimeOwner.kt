/*
 * Checks whether the signed-in session still matches the ProjectOwner this runtime was built for.
 */
package vip.artpanda.android.app

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.StateFlow

import vip.artpanda.android.auth.AuthUiState
import vip.artpanda.android.works.ProjectOwner

class RuntimeOwner(
    val owner: ProjectOwner,
    private val auth: StateFlow<AuthUiState>,
) {
    /**
     * Volatile, so a false written on one thread is seen by callers of current on others.
     */
    @Volatile
    var active: Boolean = true

    /**
     * Null when there is no session or active is false.
     */
    fun current(): ProjectOwner? = auth.value.session?.let { session ->
        ProjectOwner(session.id, session.accountId)
    }?.takeIf { active }

    fun requireCurrent() {
        // A mismatch, sign-out or inactive runtime all throw CancellationException.
        if (current() != owner) throw CancellationException("Account runtime ended")
    }
}
