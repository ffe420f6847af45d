/*
 * Passes id straight to the given prepareBluetooth callback, with no checks or handling of its
 * own.
 */
package vip.artpanda.android.projector

private suspend fun clearOwnedPrepare(
    prepareBluetooth: suspend (String) -> Unit,
    id: String,
) = prepareBluetooth(id)
