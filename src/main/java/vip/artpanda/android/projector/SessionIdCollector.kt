/*
 * Reduces each AuthUiState to its session id and emits null downstream when there is no session.
 */
package vip.artpanda.android.projector

import kotlinx.coroutines.flow.FlowCollector
import vip.artpanda.android.auth.AuthUiState

internal class SessionIdCollector(
    private val downstream: FlowCollector<String?>,
) : FlowCollector<AuthUiState> {
    override suspend fun emit(value: AuthUiState) {
        downstream.emit(value.session?.id)
    }
}
