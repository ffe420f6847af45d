/*
 * A suspend predicate on a live connection that accepts every connection.
 */
package vip.artpanda.android.projector

private class AlwaysTrueCheck : suspend (WifiLiveConnection) -> Boolean {
    override suspend fun invoke(connection: WifiLiveConnection): Boolean = true
}
