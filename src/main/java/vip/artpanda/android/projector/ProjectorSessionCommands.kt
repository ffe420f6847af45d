/*
 * Keeps a lock-guarded registry of cancel callbacks, each tagged with a session, a kind and an
 * optional owner. register adds an entry under a random id and returns a Registration whose close
 * removes it again. The cancel calls copy the matching entries under the lock, drop unowned
 * entries shadowed by owned ones, then run the callbacks on the main dispatcher. isCurrent is
 * checked before each callback, and disconnectAndForget also checks it around clearSelection.
 */
package vip.artpanda.android.projector

import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ProjectorSessionCommands(
    private val main: CoroutineDispatcher = Dispatchers.Main.immediate,
) {
    private data class Handler(
        val session: String,
        val kind: ProjectorSessionKind,
        val owner: String?,
        val cancel: () -> Boolean,
    )

    /**
     * Holds the registry weakly and clears that reference after the first call, so repeated
     * invalidate or close calls do nothing.
     */
    class Registration internal constructor(center: ProjectorSessionCommands, private val id: String) : AutoCloseable {
        private val center = WeakReference(center)

        @Synchronized
        fun invalidate() {
            center.get()?.remove(id)
            center.clear()
        }

        override fun close() = invalidate()
    }

    companion object {
        val shared: ProjectorSessionCommands by lazy { ProjectorSessionCommands() }
    }

    private val lock = Any()
    /**
     * Insertion order is kept, so callbacks run in the order they were registered.
     */
    private val handlers = linkedMapOf<String, Handler>()

    /**
     * Blank input becomes null and long input keeps its first 128 characters, so "  " counts as
     * unowned.
     */
    private fun owner(value: String?): String? = value?.trim()?.take(128)?.ifEmpty { null }

    fun register(
        session: String,
        kind: ProjectorSessionKind = ProjectorSessionKind.OTHER,
        ownerId: String? = null,
        cancel: () -> Boolean,
    ): Registration {
        require(session.isNotEmpty())
        val id = UUID.randomUUID().toString()
        synchronized(lock) { handlers[id] = Handler(session, kind, owner(ownerId), cancel) }
        return Registration(this, id)
    }
    private fun remove(id: String) {
        synchronized(lock) { handlers.remove(id) }
    }
    /**
     * Returns a new list, so registry changes made while callbacks run do not alter the pass.
     */
    private fun snapshot(session: String, kind: ProjectorSessionKind? = null): List<Handler> =
        synchronized(lock) {
            handlers.values.filter { it.session == session && (kind == null || it.kind == kind) }
        }

    // Unowned handlers are skipped for kinds that also have owned handlers.
    private fun effective(values: List<Handler>): List<Handler> {
        // Example: owned PROJECTION "a", unowned PROJECTION and unowned OTHER leave "a" and OTHER.
        val ownedKinds = values.filter { it.owner != null }.map { it.kind }.toSet()
        return values.filterNot { it.owner == null && it.kind in ownedKinds }
    }

    /**
     * A callback returning true counts as cancelled and one that throws counts as failed, without
     * stopping the loop. If isCurrent turns false mid-loop, the callbacks already run stay run and
     * no result is returned.
     */
    private fun execute(values: List<Handler>, isCurrent: () -> Boolean): ProjectorSessionCancellation {
        if (!isCurrent()) throw CancellationException("Account changed")
        var cancelled = 0
        var failed = 0
        values.forEach {
            if (!isCurrent()) throw CancellationException("Account changed")
            try {
                if (it.cancel()) cancelled += 1
            } catch (_: Exception) {
                failed += 1
            }
        }
        return ProjectorSessionCancellation(UUID.randomUUID().toString(), values.size, cancelled, failed)
    }

    suspend fun cancelProjectionTransfers(
        session: String,
        ownerId: String? = null,
        isCurrent: () -> Boolean = { true },
    ): ProjectorSessionCancellation {
        val registered = snapshot(session, ProjectorSessionKind.PROJECTION)
        // A null owner uses the shadowing rule, a blank owner matches nothing, and any other owner
        // matches only exactly.
        val values = when {
            ownerId == null -> effective(registered)
            owner(ownerId) == null -> emptyList()
            else -> registered.filter { it.owner == owner(ownerId) }
        }
        return withContext(main) { execute(values, isCurrent) }
    }

    suspend fun disconnectAndForget(
        session: String,
        isCurrent: () -> Boolean,
        clearSelection: suspend () -> Boolean,
    ): ProjectorSessionDisconnect {
        // No kind filter here, so every kind registered for the session is cancelled.
        val values = effective(snapshot(session))
        val result = withContext(main) {
            val cancelled = execute(values, isCurrent)
            // Any failure aborts before clearSelection, so the selection is only cleared once
            // every callback succeeded.
            if (cancelled.failedSessionCount > 0) throw ProjectorSessionCancellationException(cancelled)
            if (!isCurrent()) throw CancellationException("Account changed")
            if (!clearSelection()) throw CancellationException("Selection owner changed")
            if (!isCurrent()) throw CancellationException("Account changed")
            cancelled
        }
        // failedSessionCount is dropped because a nonzero value has already thrown.
        return ProjectorSessionDisconnect(
            result.commandId,
            result.matchingSessionCount,
            result.cancelledActiveSessionCount,
        )
    }
}
