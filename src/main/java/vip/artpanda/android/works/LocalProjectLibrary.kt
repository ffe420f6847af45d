/*
 * Runs every project-library operation one at a time on the IO dispatcher, opening a new
 * LocalProjectDatabase for each call and closing it afterwards. Reads return results from that
 * single database session. Writes also push a Unit onto changes so observers know to reload.
 * Callers can use awaitIdle to wait out the operation that currently holds the lock.
 */
package vip.artpanda.android.works

import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LocalProjectLibrary(
    override val storage: ProjectStorageScope,
    private val factory: ProjectSqlFactory = AndroidProjectSql.factory,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : ProjectLibrary {
    private val mutex = Mutex()
    /**
     * One buffer slot with DROP_OLDEST means tryEmit never suspends or fails, so several writes
     * before a collector runs leave one pending signal.
     */
    private val mutableChanges = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    override val changes: SharedFlow<Unit> = mutableChanges.asSharedFlow()

    /**
     * Locking and releasing with an empty body returns only after the operation currently holding
     * the mutex has finished.
     */
    suspend fun awaitIdle() = mutex.withLock {}

    // Runs the action on a freshly opened database under the mutex; writes signal a change.
    private suspend fun <T> access(write: Boolean = false, action: (LocalProjectDatabase) -> T): T = withContext(io) {
        mutex.withLock {
            // Cancellation and storage state are checked before the database is opened, so no work
            // starts for a dead caller.
            currentCoroutineContext().ensureActive()
            storage.requireActive()
            LocalProjectDatabase(storage, factory).use { database ->
                action(database).also {
                    // The signal is sent before the checks below, so a finished write is announced
                    // even if a later check throws.
                    if (write) mutableChanges.tryEmit(Unit)
                    storage.requireActive()
                    currentCoroutineContext().ensureActive()
                }
            }
        }
    }

    /**
     * Page and counts come from one locked session, so no write made through this library can fall
     * between them.
     */
    override suspend fun read(collection: ProjectCollection, search: String, offset: Int): ProjectLibrarySnapshot =
        access { ProjectLibrarySnapshot(it.page(collection, search, offset), it.counts()) }

    override suspend fun project(id: String): ProjectItem? = access { it.project(id) }

    override suspend fun importImage(image: NormalizedProjectImage): ProjectItem = access(write = true) { it.importImage(image.jpeg) }

    suspend fun importCatalog(image: NormalizedProjectImage, title: String?, type: String, catalogId: String?): ProjectItem =
        access(write = true) { it.importImage(image.jpeg, title, type, catalogId) }

    suspend fun recordProjection(localNames: Set<String>, remoteAddresses: Set<String>, date: Double) {
        // NaN and infinite dates are rejected before the lock is taken.
        require(date.isFinite())
        // Copying the sets here stops the caller's later changes to a mutable set from reaching
        // the write on the IO thread.
        val names = localNames.toSet()
        val addresses = remoteAddresses.toSet()
        access(write = true) { it.recordProjection(names, addresses, date) }
    }

    override suspend fun archive(id: String, date: Double?) {
        access(write = true) { it.setArchived(id, date) }
    }

    override suspend fun deletionPlan(): ProjectDeletionPlan = access { it.archivedDeletionPlan() }

    override suspend fun delete(id: String) {
        access(write = true) { it.permanentlyDelete(id) }
    }

    /**
     * The plan comes from an earlier, separate locked call, so other writes may have run in
     * between.
     */
    override suspend fun delete(plan: ProjectDeletionPlan) {
        access(write = true) { it.permanentlyDeleteArchived(plan) }
    }
}
