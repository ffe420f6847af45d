/*
 * Finds a working LAN address for a saved device record and returns a copy of the record with that
 * address, or throws LanException. It first probes the addresses from LanRoutePolicy.known one at
 * a time. It then probes filtered local candidates concurrently, in batches of 16, within a 12 s
 * elapsed-time budget. Cancellation and validate() are checked around each probe step, so a stale
 * request stops quickly.
 */
package vip.artpanda.android.projector

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

internal class LanRouteRecovery(private val elapsed: () -> Long) {
    suspend fun resolve(
        record: WifiDeviceRecord,
        currentSsid: String?,
        localCandidates: List<String>,
        validate: suspend () -> Unit,
        probe: suspend (String, Long) -> ProjectorLanIdentity?,
    ): WifiDeviceRecord {
        coroutineContext.ensureActive(); validate()
        if (!record.valid) throw LanException(LanError.INVALID_IDENTITY)
        // When the route is the hard-coded address, the previous lastLanAddress is kept, so only
        // other addresses are remembered.
        fun resolved(address: String): WifiDeviceRecord {
            return record.copy(
                ipAddress = address,
                lastLanAddress = address.takeIf { it != "192.168.68.1" } ?: record.lastLanAddress,
            )
        }
        // Each probe gets 900 ms. Timeouts and ordinary exceptions become null, but cancellation
        // is rethrown so the caller can still stop the search.
        suspend fun inspect(address: String): ProjectorLanIdentity? =
            withTimeoutOrNull(900L) {
                try { probe(address, 900L) }
                catch (throwable: CancellationException) { throw throwable }
                catch (_: Exception) { null }
            }

        val known = LanRoutePolicy.known(record, currentSsid)
        for (address in known) {
            coroutineContext.ensureActive(); validate()
            val identity = inspect(address)
            coroutineContext.ensureActive(); validate()
            if (identity != null && identity.matches(record.identity.deviceId)) return resolved(address)
            // A reply from the hard-coded address that fails the device-id check is treated as a
            // mismatch, and no further routes are tried.
            if (identity != null && address == "192.168.68.1") throw LanException(LanError.IDENTITY_MISMATCH)
        }
        // Drops addresses already tried, invalid ones and duplicates, and keeps at most 254.
        val candidates = localCandidates.filter { it != "192.168.68.1" && it !in known && ProjectorLanAddress.valid(it) }
            .distinct()
            .take(254)
        val started = elapsed()
        // Scan the remaining candidates in batches of 16 until the 12 s budget runs out.
        for (batch in candidates.chunked(16)) {
            coroutineContext.ensureActive(); validate()
            // The budget is checked only between batches, so a batch started at 11.9 s still runs
            // until its probes finish or time out.
            if (elapsed() - started >= 12000L) break
            val match = coroutineScope {
                // Capacity 16 equals the largest batch size, so no sender blocks once the receiver
                // stops reading.
                val replies = Channel<Pair<String, ProjectorLanIdentity?>>(capacity = 16)
                val jobs = batch.map { candidate -> launch { replies.send(candidate to inspect(candidate)) } }
                try {
                    repeat(batch.size) {
                        val (address, identity) = replies.receive()
                        if (identity != null && identity.matches(record.identity.deviceId)) {
                            // The first matching reply wins. The remaining probes are cancelled,
                            // and the channel is closed in finally.
                            jobs.forEach { it.cancel() }
                            return@coroutineScope address
                        }
                    }
                    null
                } finally { replies.cancel() }
            }
            coroutineContext.ensureActive(); validate()
            if (match != null) return resolved(match)
        }
        // Reached when no probe matched or the budget ran out.
        throw LanException(LanError.ROUTE_UNAVAILABLE)
    }
}
