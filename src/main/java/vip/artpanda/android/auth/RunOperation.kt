package vip.artpanda.android.auth

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.update

/**
 * Runs [block] as one deletion operation. A timeout is reported as [DeletionIssue.NETWORK],
 * other failures are mapped through the model's issue mapping, and cancellation is rethrown.
 * In every case the busy flag is cleared and polling is scheduled again.
 */
internal suspend fun AccountDeletionViewModel.runOperation(block: suspend () -> Unit) {
    try {
        block()
    } catch (timeout: TimeoutCancellationException) {
        issue(DeletionIssue.NETWORK)
    } catch (cancellation: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being reported as an issue.
        throw cancellation
    } catch (failure: Exception) {
        issue(issue(failure))
    } finally {
        // Runs on success, failure and cancellation alike.
        resetAndPoll()
    }
}

private fun AccountDeletionViewModel.issue(value: DeletionIssue) {
    mutable.update { state -> state.copy(issue = value) }
}

private fun AccountDeletionViewModel.resetAndPoll() {
    mutable.update { state -> state.copy(busy = false) }
    schedulePoll()
}
