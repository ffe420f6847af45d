/*
 * Turns an AuthUiState flow into a flow of session ids; each collect call wraps its collector in
 * SessionIdCollector and subscribes to the source again.
 */
package vip.artpanda.android.projector

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vip.artpanda.android.auth.AuthUiState

internal class SessionIdFlow(
    private val source: Flow<AuthUiState>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(SessionIdCollector(collector))
    }
}
