/*
 * Caches decoded values in an LRU map bounded by entry count and summed size, and merges
 * concurrent requests for one uncached key into a single lazily started decode. Callers share a
 * Flight whose waiter count decides whether the result is stored and whether the decode is
 * cancelled once all callers leave. Decodes run in a supervisor child scope under a semaphore that
 * caps how many run at once. One lock guards both maps, the cost total and the open flag.
 */
package vip.artpanda.android.works

import java.io.Closeable
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class ArtworkDecodeCache<K, V>(
    parent: CoroutineScope,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val maxCount: Int = 24,
    private val maxBytes: Long = 72L * 1024 * 1024,
    concurrency: Int = 2,
    private val sizeOf: (V) -> Int,
) : Closeable {
    private class Flight<V>(val job: Deferred<V>, var waiters: Int = 0)

    private val lock = Any()
    private val scope = CoroutineScope(SupervisorJob(parent.coroutineContext[Job]) + dispatcher)
    private val permits = Semaphore(concurrency)
    /**
     * Access order means each read or put moves a key to the end, so iteration starts at the least
     * recently used entry.
     */
    private val cache = LinkedHashMap<K, V>(16, .75f, true)
    private val flights = LinkedHashMap<K, Flight<V>>()
    private var cost = 0L
    private var active = true

    init {
        require(maxCount > 0 && maxBytes > 0 && concurrency > 0)
    }

    suspend fun get(key: K, decode: suspend () -> V): V {
        coroutineContext.ensureActive()
        val flight = synchronized(lock) {
            scope.coroutineContext.ensureActive()
            if (!active) throw CancellationException("Image decoder closed")
            // A hit returns straight from get and refreshes the entry's recency.
            cache[key]?.let { return it }
            val flight = flights[key] ?: run {
                lateinit var created: Flight<V>
                val job = scope.async(start = CoroutineStart.LAZY) {
                    permits.withPermit {
                        coroutineContext.ensureActive()
                        decode()
                    }.also { value ->
                        coroutineContext.ensureActive()
                        synchronized(lock) {
                            // Only keep the result if this flight is still current and someone is waiting on it
                            if (active && flights[key] === created && created.waiters > 0) {
                                // Sizes below 1 count as 1, so every entry adds cost and each
                                // eviction step lowers it.
                                cache.put(key, value)?.let { previous -> cost -= sizeOf(previous).coerceAtLeast(1) }
                                cost += sizeOf(value).coerceAtLeast(1)
                                val iterator = cache.iterator()
                                // Eviction starts at the oldest end, and the new entry is last. It
                                // goes only if it alone breaks a limit: an 80 MiB value under the
                                // 72 MiB default leaves the map empty but is still returned.
                                while ((cost > maxBytes || cache.size > maxCount) && iterator.hasNext()) {
                                    val item = iterator.next()
                                    cost -= sizeOf(item.value).coerceAtLeast(1)
                                    iterator.remove()
                                }
                            }
                        }
                    }
                }
                created = Flight(job)
                flights[key] = created
                created
            }
            flight.waiters += 1
            flight
        }
        flight.job.start()
        try {
            return flight.job.await().also {
                coroutineContext.ensureActive()
            }
        } finally {
            var cancel = false
            synchronized(lock) {
                flight.waiters -= 1
                // The last waiter to leave removes the flight and cancels a decode that is still
                // running. The identity check leaves a newer flight for the same key untouched.
                if (flight.waiters == 0 && flights[key] === flight) {
                    flights.remove(key)
                    if (!flight.job.isCompleted) cancel = true
                }
            }
            if (cancel) flight.job.cancel()
        }
    }

    /**
     * Later calls return at once, and the collected jobs are cancelled outside the lock.
     */
    override fun close() {
        val jobs = synchronized(lock) {
            if (!active) return
            active = false
            cache.clear()
            cost = 0
            flights.values.map(Flight<V>::job).also { flights.clear() }
        }
        jobs.forEach { it.cancel() }
        scope.cancel()
    }
}
