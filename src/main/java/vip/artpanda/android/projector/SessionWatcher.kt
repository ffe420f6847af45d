/*
 * Suspends while collecting the auth StateFlow and deactivates the model each time a changed
 * session id differs from its own.
 */
package vip.artpanda.android.projector

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import vip.artpanda.android.auth.AuthUiState

internal suspend fun watchSession(
    auth: StateFlow<AuthUiState>,
    model: DeviceViewModel,
) {
    SessionIdFlow(auth)
        .distinctUntilChanged()
        .collect(SessionChangeCollector(model))
}
