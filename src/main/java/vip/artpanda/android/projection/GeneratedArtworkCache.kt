/*
 * Serves generated artwork bytes for an address, looking first in disk storage, then in an
 * optional legacy source, then in an in-memory LRU map, and downloading only when none of these
 * has a valid image. One mutex guards the map, its byte total, the in-flight downloads and the
 * failure timestamps. A download runs as a lazy async job that concurrent callers for the same key
 * share, and the last caller to leave removes and cancels it. Good bytes are written to storage,
 * kept in memory and handed out as copies, while a failed download blocks that key for five
 * minutes.
 */
package vip.artpanda.android.projection

import java.io.Closeable
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class GeneratedArtworkCache(
    parent: CoroutineScope,
    private val storage: GeneratedArtworkStorage,
    private val transport: GeneratedArtworkTransport = GeneratedArtworkHttpClient(),
    private val validator: GeneratedArtworkValidator = AndroidGeneratedArtworkValidator,
    private val legacy: OwnedLegacyArtwork? = null,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val maxCount: Int = 32,
    private val maxBytes: Long = 67_108_864L
) : Closeable {
    // One shared download plus the number of callers currently awaiting it; waiters is only
    // changed while holding gate.
    private class Flight(
        val job: Deferred<ByteArray>,
        var waiters: Int = 0
    )

    // The SupervisorJob is a child of the parent's Job, so cancelling the parent or calling close
    // stops downloads, while one failed download does not cancel the others.
    private val lifetime =
        CoroutineScope(
            SupervisorJob(parent.coroutineContext[Job]) + io
        )
    private val gate = Mutex()
    // Access order (true) makes iteration start at the least recently used entry, which is what
    // remember evicts first.
    private val memory =
        LinkedHashMap<String, ByteArray>(
            16,
            0.75f,
            true
        )
    // Sum of the sizes of all arrays held in memory, kept in step by remember and reset by close.
    private var cost = 0L
    private val flights = mutableMapOf<String, Flight>()
    // Maps a key to the nowMillis time of its last failed download.
    private val failures = mutableMapOf<String, Long>()

    init {
        require(maxCount > 0 && maxBytes > 0L)
    }

    // Throws if the calling coroutine is cancelled, the cache is closed or the storage is no
    // longer active; it runs between storage steps so work stops promptly.
    private suspend fun check() {
        currentCoroutineContext().ensureActive()
        lifetime.coroutineContext.ensureActive()
        storage.requireActive()
    }

    // Rejects null and any array over 25,165,824 bytes before asking the validator.
    private fun valid(bytes: ByteArray?): ByteArray? =
        bytes?.takeIf {
            it.size <= 25_165_824 &&
                validator.valid(it)
        }

    private fun remember(
        key: String,
        bytes: ByteArray
    ) {
        val old = memory.put(key, bytes)
        // Replacing an entry must subtract the old size, or cost would count both arrays.
        if (old != null) cost -= old.size
        cost += bytes.size
        val iterator = memory.entries.iterator()
        // With maxCount 32, putting a 33rd key removes one least recently used entry; the new
        // entry sits last in order, so it is only dropped if it alone exceeds maxBytes.
        while ((
                cost > maxBytes ||
                    memory.size > maxCount
            ) &&
            iterator.hasNext()
        ) {
            cost -= iterator.next().value.size
            iterator.remove()
        }
    }

    private suspend fun store(
        key: String,
        alias: String?,
        bytes: ByteArray
    ) {
        // setOfNotNull drops a missing alias and a duplicate when alias equals key; a file that is
        // already valid on disk is not rewritten.
        for (name in setOfNotNull(key, alias)) {
            check()
            if (!validator.validFile(storage.file(name))) {
                storage.write(name, bytes)
            }
        }
    }

    suspend fun data(
        address: String,
        localFilename: String? = null
    ): ByteArray
    = withContext(io) {
        check()
        val key = GeneratedArtworkStorage.key(address)
        val alias = GeneratedArtworkStorage.safeBasename(localFilename)
        val flight =
            gate.withLock {
                // Checks storage under alias and then key, then legacy under the same names, then
                // memory. A hit is written back to storage and memory, clears the cooldown and
                // returns a copy, so callers cannot change the cached array.
                check()
                (
                    sequenceOf(alias, key)
                        .filterNotNull()
                        .distinct()
                        .mapNotNull {
                            valid(storage.read(it))
                        }.firstOrNull()
                        ?: sequenceOf(alias, key)
                            .filterNotNull()
                            .distinct()
                            .mapNotNull {
                                valid(legacy?.read(it))
                            }.firstOrNull()
                        ?: memory[key]
                )?.let { bytes ->
                    store(key, alias, bytes)
                    remember(key, bytes)
                    failures.remove(key)
                    check()
                    return@withContext bytes.copyOf()
                }
                // A failed download is not retried for five minutes.
                failures[key]?.let {
                    // A failure at 1,000,000 ms blocks a request at 1,200,000 ms (200,000 <
                    // 300,000), while one at 1,300,000 ms tries again.
                    if (nowMillis() - it < 300_000L) {
                        throw IOException("Artwork download cooling down")
                    }
                }
                // Concurrent requests for the same key share one download.
                flights.getOrPut(key) {
                    Flight(
                        lifetime.async(start = CoroutineStart.LAZY) {
                            try {
                                check()
                                val bytes =
                                    transport.download(address)
                                check()
                                valid(bytes)
                                    ?: throw IOException(
                                        "Invalid artwork image"
                                    )
                                bytes.copyOf()
                            } catch (
                                error: Exception
                            ) {
                                // Only real errors set the cooldown; NonCancellable lets the lock
                                // be taken during cancellation, and nothing is recorded once the
                                // cache is closed or the storage is inactive.
                                if (error !is CancellationException) {
                                    withContext(
                                        NonCancellable
                                    ) {
                                        gate.withLock {
                                            if (
                                                lifetime.isActive &&
                                                runCatching {
                                                    storage.requireActive()
                                                }.isSuccess
                                            ) {
                                                failures[key] =
                                                    nowMillis()
                                            }
                                        }
                                    }
                                }
                                throw error
                            }
                        }
                    )
                }.also {
                    it.waiters += 1
                }
            }
        // start has no effect if another waiter has already started the job.
        flight.job.start()
        try {
            val downloaded =
                flight.job.await()
            // Each waiter stores the result, but store skips files that are already valid, so only
            // the first one writes.
            gate.withLock {
                check()
                store(key, alias, downloaded)
                remember(key, downloaded)
                failures.remove(key)
                check()
            }
            downloaded.copyOf()
        } catch (
            error: Exception
        ) {
            // Also covers storage failures after a successful download; for a failed download the
            // timestamp set inside the job is simply set again.
            if (error !is CancellationException) {
                withContext(
                    NonCancellable
                ) {
                    gate.withLock {
                        if (
                            lifetime.isActive &&
                            runCatching {
                                storage.requireActive()
                            }.isSuccess
                        ) {
                            failures[key] =
                                nowMillis()
                        }
                    }
                }
            }
            throw error
        } finally {
            // The last waiter drops the shared download.
            withContext(NonCancellable) {
                gate.withLock {
                    flight.waiters -= 1
                    if (
                        flight.waiters == 0 &&
                        flights[key] === flight
                    ) {
                        flights.remove(key)
                        flight.job.cancel()
                    }
                }
            }
        }
    }

    // Returns the key only if storage already holds a valid file under it; alias, legacy and
    // memory are not consulted.
    suspend fun existingFilename(
        address: String
    ): String? = withContext(io) {
        gate.withLock {
            check()
            GeneratedArtworkStorage
                .key(address)
                .takeIf {
                    valid(storage.read(it)) != null
                }
                .also {
                    check()
                }
        }
    }

    override fun close() {
        // Cancelling first makes running downloads and any later check fail; the state is then
        // cleared in a separate coroutine, because close cannot suspend to take the lock.
        lifetime.cancel()
        CoroutineScope(io).launch {
            gate.withLock {
                memory.clear()
                cost = 0
                failures.clear()
                flights.clear()
            }
        }
    }
}
