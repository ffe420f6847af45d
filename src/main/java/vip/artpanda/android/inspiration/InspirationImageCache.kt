/*
 * Keeps catalog images on disk for each catalog directory, downloads each image identity at most
 * once at a time, and checks the stored bytes against a JSON manifest. A call to file() first runs
 * a one-time legacy migration for the directory. It then checks the disk under the gate mutex, and
 * otherwise joins or starts a lazy download tracked in inFlight. The download happens outside the
 * lock, but the image and its manifest are written under the lock again. Snapshot read, save and
 * invalidate also run under the same gate, so they are ordered against image writes and migration.
 */
package vip.artpanda.android.inspiration

import java.io.Closeable
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.nio.file.LinkOption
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
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlin.io.normalize
import vip.artpanda.android.auth.authJson
import vip.artpanda.android.works.LocalProjectDatabase
import vip.artpanda.android.works.ProjectStoragePolicy

/** Downloads immutable image bytes at most once per named catalog directory. */
class InspirationImageCache(
    parent: CoroutineScope,
    private val transport: InspirationImageTransport =
        PublicImageTransport(), private val validator: InspirationImageValidator =
        AndroidInspirationImageValidator,
    private val io: CoroutineDispatcher = Dispatchers.IO, private val snapshots: PublicCatalogSnapshotStore = PublicCatalogSnapshotStore(), private val legacyDirectories: () -> List<File> = { emptyList() },
    private val record: (String) -> Unit = {}, private val availableBytes: (File) -> Long? = { runCatching { Files.getFileStore(it.toPath()).usableSpace }.getOrNull() },
) : Closeable {
    // A SupervisorJob that is a child of the parent's Job means one failed download does not
    // cancel the others, while cancelling the parent or calling close() cancels all of them.
    private val lifetime = CoroutineScope(SupervisorJob(parent.coroutineContext[Job]) + io)
    // Guards inFlight, migrated and the directory writes. Network transfers run without holding
    // it.
    internal val gate = Mutex()
    // Keys join the absolute directory path and the image identity, for example "/data/cat|abc",
    // so the same image in two catalogs downloads separately.
    internal val inFlight = linkedMapOf<String, Deferred<File>>()
    // Holds the directory paths whose migration has been attempted by this instance. A path is
    // added before any work, so a failed migration is not retried until a new instance is made.
    private val migrated = linkedSetOf<String>()
    suspend fun file(item: InspirationItem, scope: InspirationCacheScope): File = withContext(io) {
        currentCoroutineContext().ensureActive(); lifetime.coroutineContext.ensureActive(); scope.requireActive(); item.validated()
        val key = scope.catalog.directory.absolutePath + "|" + item.imageIdentity
        val job = gate.withLock {
            scope.requireActive(); migrate(scope.catalog)
            // Returning from inside withLock still releases the mutex. The cancellation and scope
            // checks run again so a cancelled caller never receives a file.
            cached(item, scope.catalog)?.also { scope.requireActive(); currentCoroutineContext().ensureActive(); record("diskHit"); return@withContext it }
            inFlight[key]?.also { record("joinedDownload") } ?: run {
                lateinit var created: Deferred<File>
                // LAZY start means the deferred is stored in inFlight before it can run, so its
                // cleanup cannot run first. The identity check removes only this same entry, and
                // NonCancellable lets the removal take the lock even after cancellation.
                created = lifetime.async(start = CoroutineStart.LAZY) { try { downloadAndStore(item, scope.catalog) } finally { withContext(NonCancellable) { gate.withLock { if (inFlight[key] === created) inFlight.remove(key) } } } }
                created.also { inFlight[key] = it }
            }
        }
        // Awaiting happens outside the lock. A cancelled waiter leaves the shared download running
        // for the others, because the download belongs to lifetime.
        job.start(); job.await(); currentCoroutineContext().ensureActive(); scope.requireActive()
        // Reads the entry back from disk and validates it instead of trusting the returned File. A
        // missing or mismatched entry becomes INVALID_IMAGE.
        gate.withLock { (cached(item, scope.catalog) ?: throw GalleryException(GalleryError.INVALID_IMAGE)).also { currentCoroutineContext().ensureActive(); scope.requireActive() } }
    }

    suspend fun <T> snapshot(
        serializer: KSerializer<T>,
        key: String,
        scope: InspirationCacheScope,
    ): PublicCatalogSnapshot<T>? = withContext(io) {
        // Migration runs before the read, so snapshots copied from legacy directories are visible
        // on the first read.
        gate.withLock {
            currentCoroutineContext().ensureActive()
            lifetime.coroutineContext.ensureActive()
            scope.requireActive()
            migrate(scope.catalog)
            snapshots.read(serializer, key, scope.catalog).also {
                scope.requireActive()
                currentCoroutineContext().ensureActive()
            }
        }
    }

    suspend fun <T> saveSnapshot(
        value: T,
        serializer: KSerializer<T>,
        key: String,
        scope: InspirationCacheScope,
        now: Double = PublicCatalogStorage.now(),
    ) {
        withContext(io) {
            gate.withLock {
                currentCoroutineContext().ensureActive()
                lifetime.coroutineContext.ensureActive()
                scope.requireActive()
                snapshots.save(value, serializer, key, scope.catalog, now)
                scope.requireActive()
                currentCoroutineContext().ensureActive()
            }
        }
    }

    suspend fun invalidateSnapshots(scope: InspirationCacheScope) {
        withContext(io) {
            gate.withLock {
                currentCoroutineContext().ensureActive()
                lifetime.coroutineContext.ensureActive()
                scope.requireActive()
                // Only snapshots are invalidated. Cached image files and their manifests stay on
                // disk.
                snapshots.invalidate(scope.catalog)
                scope.requireActive()
            }
        }
    }

    internal suspend fun downloadAndStore(item: InspirationItem, directory: PublicCatalogDirectory): File {
        // Capacity is checked here against the declared size, and again after the download against
        // the real byte count.
        directory.requireDirectory(); ProjectStoragePolicy.requireCapacity(
            item.imageSize!!,
            availableBytes(directory.directory),
        )
        record("downloadStarted")
        return try {
            val response = transport.download(item.imageUrl!!); currentCoroutineContext().ensureActive(); directory.requireDirectory()
            val mime = response.mimeType?.lowercase()
            // A URL that cannot be parsed, or that has no scheme, counts as not https.
            val https = runCatching { URI(response.url).scheme.equals("https", true) }.getOrDefault(false)
            // For example, status 200, an https final URL, "image/png", a byte count equal to
            // imageSize and within MAX_IMAGE_BYTES, and validator approval are all required.
            val valid = response.status == 200 && https && mime in
                setOf("image/png", "image/jpeg", "image/webp") && response.bytes.size ==
                item.imageSize && response.bytes.size <= InspirationPolicy.MAX_IMAGE_BYTES &&
                validator.valid(response.bytes, item)
            if (!valid) throw GalleryException(GalleryError.INVALID_IMAGE)
            val name = filename(item)
            val manifest = InspirationImageManifest(
                item.imageIdentity,
                LocalProjectDatabase.digest(response.bytes),
                response.bytes.size,
            )
            // Writing under the gate means cached(), which also runs under the gate, never sees an
            // image without its manifest while the write is in progress.
            gate.withLock {
                currentCoroutineContext().ensureActive(); directory.requireDirectory()
                ProjectStoragePolicy.requireCapacity(
                    response.bytes.size,
                    availableBytes(directory.directory),
                )
                // The image is written before the manifest. If the manifest write fails, the image
                // is deleted so no image is left without its manifest.
                directory.atomicWrite(name, response.bytes)
                try {
                    currentCoroutineContext().ensureActive(); directory.requireDirectory()
                    directory.atomicWrite(
                        "$name.json",
                        authJson.encodeToString(
                            InspirationImageManifest.serializer(),
                            manifest,
                        ).toByteArray(),
                    )
                } catch (e: Exception) {
                    runCatching { Files.deleteIfExists(directory.file(name).toPath()) }
                    throw e
                }
            }
            record("downloadSaved"); directory.file(name)
        } catch (e: Exception) {
            record("downloadFailed")
            throw e
        }
    }

    private fun cached(item: InspirationItem, directory: PublicCatalogDirectory): File? {
        directory.requireDirectory(); val name =
            filename(item)
        // The manifest is read first with a 16384-byte cap. A null from either read yields null,
        // meaning a cache miss.
        val metadata = directory.read("$name.json", 16_384) ?: return null
        val bytes = directory.read(name, InspirationPolicy.MAX_IMAGE_BYTES) ?: return null
        return if (validEntry(item, metadata, bytes)) directory.file(name) else null
    }

    private fun validEntry(item: InspirationItem, metadata: ByteArray, bytes: ByteArray): Boolean {
        // A manifest that cannot be decoded makes the entry invalid instead of throwing.
        val manifest = runCatching {
            authJson.decodeFromString(
                InspirationImageManifest.serializer(), String(metadata),
            )
        }.getOrNull() ?: return false
        // The identity, length and digest must all match the manifest before the validator
        // inspects the bytes.
        return manifest.identity == item.imageIdentity && manifest.bytes == bytes.size && manifest.digest == LocalProjectDatabase.digest(bytes) && validator.valid(
            bytes,
            item,
        )
    }

    private fun migrate(destination: PublicCatalogDirectory) {
        val path = destination.directory.absolutePath
        if (!migrated.add(path)) return
        destination.requireDirectory(); val marker = destination.file("legacy-migration-v1.complete")
        if (Files.exists(marker.toPath(), LinkOption.NOFOLLOW_LINKS)) return
        // Skips the destination itself and any path that is not a real directory. Symbolic links
        // are not followed.
        val sources = legacyDirectories().filter {
            it.absoluteFile.normalize() != destination.directory && Files.isDirectory(
                it.toPath(),
                LinkOption.NOFOLLOW_LINKS,
            )
        }
        // Returns without writing the marker, so a later instance checks the legacy directories
        // again.
        if (sources.isEmpty()) return
        sources.forEach { legacy ->
            val items = mutableListOf<InspirationItem>()
            // Preserve every immutable snapshot, taking the newest duplicate filename.
            legacy.listFiles().orEmpty()
                .filter { PublicCatalogSnapshotStore.snapshotName.matches(it.name) }
                .forEach { source ->
                    val data = readCatalogFile(source, PublicCatalogStorage.MAX_SNAPSHOT_BYTES) ?: return@forEach
                    // A tree snapshot is copied but adds no images. Otherwise the file must decode
                    // as a page, validated against a query built from its own page and pageSize; a
                    // file that is neither is skipped.
                    val usableTree = runCatching {
                        authJson.decodeFromString(
                            InspirationTree.serializer(),
                            String(data),
                        ).validated()
                    }.getOrNull()
                    if (usableTree == null) {
                        val page = runCatching {
                            val decoded = authJson.decodeFromString(
                                InspirationPage.serializer(), String(data),
                            )
                            decoded.validated(
                                InspirationQuery(
                                    page = decoded.page,
                                    pageSize = decoded.pageSize,
                                ),
                            )
                        }.getOrNull() ?: return@forEach
                        // The page's items are collected so their images can be reused after all
                        // snapshots are copied.
                        items.addAll(page.items)
                    }
                    // Copies only when the target is missing or the source is newer. The copied
                    // modification time lets a later duplicate from another legacy directory be
                    // compared against it.
                    val target = destination.file(source.name)
                    if (Files.exists(target.toPath(), LinkOption.NOFOLLOW_LINKS) &&
                        source.lastModified() <= target.lastModified()
                    )
                        return@forEach
                    runCatching {
                        destination.atomicWrite(source.name, data)
                        target.setLastModified(source.lastModified())
                    }
                }
            items.forEach { item ->
                val name = filename(item)
                val source = File(legacy, name)
                val target = destination.file(name)
                // An existing target image is never overwritten.
                if (Files.exists(target.toPath(), LinkOption.NOFOLLOW_LINKS)) return@forEach
                val metadata = readCatalogFile(File(legacy, "$name.json"), 16_384) ?: return@forEach
                val bytes = readCatalogFile(source, InspirationPolicy.MAX_IMAGE_BYTES)
                    ?: return@forEach
                if (!validEntry(item, metadata, bytes)) return@forEach
                var created = false
                try {
                    destination.requireDirectory()
                    try {
                        // Tries a hard link first to avoid duplicating bytes, and falls back to a
                        // full copy.
                        Files.createLink(target.toPath(), source.toPath())
                    } catch (e: Exception) {
                        Files.copy(source.toPath(), target.toPath())
                    }
                    created = true
                    // The manifest is written last. If it fails, the image this step created is
                    // removed, so no image is left without its manifest.
                    destination.atomicWrite("$name.json", metadata)
                    record("legacyImageReused")
                } catch (e: Exception) {
                    if (created) runCatching { Files.deleteIfExists(target.toPath()) }
                }
            }
        }
        // The empty marker is written even when single items failed. If writing the marker fails,
        // the error is ignored and a later instance migrates again.
        runCatching { destination.atomicWrite(marker.name, ByteArray(0)) }
    }

    override fun close() {
        // Cancels in-flight downloads. Their cleanup blocks still remove them from inFlight.
        lifetime.cancel()
    }

    companion object {
        /**
         * The manifest for an image is stored beside it under the same name plus ".json".
         */
        fun filename(item: InspirationItem) =
            "${catalogDigest(item.imageIdentity)}.image"
    }
}
