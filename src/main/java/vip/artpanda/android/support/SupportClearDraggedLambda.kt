/*
 * Acts as a suspending block that resets the shared dragged point to null, ignoring the coroutine
 * scope it receives.
 */
package vip.artpanda.android.support

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SupportClearDraggedLambda(
    private val dragged: MutableState<SupportPoint?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        dragged.value = null
    }
}
