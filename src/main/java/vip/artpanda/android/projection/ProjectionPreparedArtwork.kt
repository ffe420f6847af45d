/*
 * Prepares projection artwork as bitmaps and encodes them as JPEG or PNG. image() loads the
 * source's layers, rasterizes them with the requested effect and caches up to three results, keyed
 * by source and effect, in an insertion-ordered map guarded by a mutex. jpeg() and png() call
 * image() and then hand the bitmap to ProjectionRasterizer. All preparation runs in a scope whose
 * SupervisorJob is a child of the parent's Job. close() cancels that scope and then clears the
 * cache.
 */
package vip.artpanda.android.projection

import android.graphics.Bitmap
import java.io.ByteArrayInputStream
import java.io.Closeable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.coroutineContext
import vip.artpanda.android.works.ProjectImages
import vip.artpanda.android.works.ProjectStorageScope

internal class ProjectionPreparedArtwork(
    parent: CoroutineScope,
    private val storage: ProjectStorageScope,
    private val generated: GeneratedArtworkCache,
    private val cpu: CoroutineDispatcher = Dispatchers.Default
) : ProjectionArtworkPreparation, Closeable {
    private data class Key(val source: ProjectionArtworkSource, val effect: ProjectionArtworkEffect)

    /**
     * Cancelling the parent cancels this scope too. The supervisor keeps one failed image job from
     * cancelling the other jobs.
     */
    private val lifetime = CoroutineScope(SupervisorJob(parent.coroutineContext[Job]) + cpu)
    private val gate = Mutex()
    private val entries = linkedMapOf<Key, Bitmap>()

    /**
     * Runs between slow steps, so work stops early if the caller is cancelled, this object is
     * closed, or the storage scope is no longer active.
     */
    private suspend fun check() {
        coroutineContext.ensureActive()
        lifetime.coroutineContext.ensureActive()
        storage.requireActive()
    }

    override suspend fun image(source: ProjectionArtworkSource, effect: ProjectionArtworkEffect): Bitmap {
        // The work runs in lifetime, so close() reaches it. The mutex lets only one preparation
        // run at a time, so a repeated key is rendered once.
        val work = lifetime.async {
            gate.withLock {
                check()
                val key = Key(source, effect)
                entries[key]?.let { return@withLock it }
                if (!source.hasArtwork) throw ProjectionRenderException(ProjectionRenderError.NO_ARTWORK)
                val loaded = mutableListOf<ProjectionRasterLayer>()
                var rendered: Bitmap? = null
                try {
                    // A local filename gives one layer with no kind. Otherwise sortedBy is stable
                    // and false sorts first, so [LINE_ART, COLOR] becomes [COLOR, LINE_ART].
                    if (source.localFilename != null) {
                        load(loaded, null, source.localFilename, null)
                    } else {
                        // Line art layers go last.
                        source.layers
                            .sortedBy { it.kind == ProjectionLayerKind.LINE_ART }
                            .forEach { load(loaded, it.kind, it.localFilename, it.remoteAddress) }
                    }
                    rendered = ProjectionRasterizer.prepare(loaded, effect, cpu)
                    // This check makes sure a bitmap finished after cancellation is never cached;
                    // the catch recycles it instead.
                    check()
                    entries[key] = rendered
                    // Keep at most three prepared images, dropping the oldest.
                    while (entries.size > 3) entries.remove(entries.keys.first())
                    rendered
                } catch (e: Exception) {
                    rendered?.recycle()
                    // Any other Exception is reported as UNREADABLE_ARTWORK, with the original
                    // exception kept as the cause.
                    if (e is CancellationException || e is ProjectionRenderException) throw e
                    throw ProjectionRenderException(ProjectionRenderError.UNREADABLE_ARTWORK, e)
                } catch (e: Throwable) {
                    rendered?.recycle()
                    throw e
                } finally {
                    // The decoded source layers are recycled whether rendering succeeds or fails.
                    loaded.forEach { it.bitmap.recycle() }
                }
            }
        }
        // The check after await catches a close() that happens while waiting. The finally cancels
        // the job if this caller is cancelled before the job finishes.
        return try {
            val result = work.await()
            check()
            result
        } finally {
            if (!work.isCompleted) work.cancel()
        }
    }

    private suspend fun load(
        layers: MutableList<ProjectionRasterLayer>,
        kind: ProjectionLayerKind?,
        local: String?,
        remote: String?
    ) {
        check()
        // A layer with neither a local nor a remote address cannot be loaded. Remote bytes are
        // fetched first and then decoded from memory.
        val decoded = if (local != null) {
            ProjectImages.decodeDetails(storage.imageFile(local), 1280)
        } else if (remote != null) {
            val bytes = generated.data(remote)
            check()
            ProjectImages.decodeDetails(1280) { ByteArrayInputStream(bytes) }
        } else {
            throw ProjectionRenderException(ProjectionRenderError.UNREADABLE_ARTWORK)
        }
        layers += ProjectionRasterLayer(kind, decoded.bitmap, decoded.originalWidth, decoded.originalHeight)
        check()
    }

    suspend fun jpeg(request: ProjectionRenderRequest, blank: Boolean = false): ByteArray {
        check()
        // A blank request skips preparing the artwork and passes null to the encoder.
        val picture = if (blank) null else image(request.source, request.values.effect)
        return ProjectionRasterizer.jpeg(
            picture,
            request.values,
            blank,
            request.guideCornerIndex,
            cpu
        ).also { check() }
    }

    suspend fun png(request: ProjectionRenderRequest): ByteArray {
        check()
        val picture = image(request.source, request.values.effect)
        return ProjectionRasterizer.png(picture, request.values, cpu = cpu).also { check() }
    }

    /**
     * close() is not a suspend function, so clearing the map must wait for the mutex inside a new
     * coroutine.
     */
    override fun close() {
        lifetime.cancel()
        CoroutineScope(cpu).launch {
            gate.withLock { entries.clear() }
        }
    }
}
