/*
 * Stores a support inbox snapshot as JSON in a file under the project storage scope, doing all
 * file work on the io dispatcher. read returns an empty snapshot when the file is missing, rejects
 * files over the size cap, and accepts either the schema-tagged form or a legacy object holding
 * only a read map. write validates and encodes the snapshot, checks its size, then passes the
 * bytes to storage.atomicWrite.
 */
package vip.artpanda.android.support

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import vip.artpanda.android.auth.authJson
import vip.artpanda.android.works.ProjectStorageScope

class SupportInboxStorage(
    private val storage: ProjectStorageScope,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : SupportInboxPersistence {
    /**
     * The getter asks storage for the path on every access instead of caching it.
     */
    private val file: File get() = storage.imageFile("support-inbox.json")

    override suspend fun read(): SupportInboxSnapshot = withContext(io) {
        storage.requireActive()
        storage.requireRegularOrMissing(file)
        if (!file.exists()) return@withContext SupportInboxSnapshot()
        // Stored inbox is capped at 4 MiB.
        require(Files.size(file.toPath()) <= 4_194_304L)
        // The size check runs before this, so an oversized file fails without being loaded; the
        // stream is opened without following a symbolic link at the path.
        val bytes = Files.newInputStream(file.toPath(), LinkOption.NOFOLLOW_LINKS).use { input ->
            input.readBytes()
        }
        // Cancellation and the storage check run again after the blocking read, so stale bytes are
        // dropped before parsing.
        currentCoroutineContext().ensureActive()
        storage.requireActive()
        val element = authJson.parseToJsonElement(bytes.toString(Charsets.UTF_8)).jsonObject
        // Any "schema" key, whatever its value, selects the full decoder.
        if ("schema" in element) {
            authJson.decodeFromJsonElement(SupportInboxSnapshot.serializer(), element).validate()
        } else {
            // Older files only held the read receipts map.
            val legacyRead = element["read"]?.jsonObject?.mapValues { (_, item) ->
                item.jsonPrimitive.content
            } ?: error("Missing support receipts")
            SupportInboxSnapshot(read = legacyRead).validate()
        }
    }

    override suspend fun write(snapshot: SupportInboxSnapshot) {
        withContext(io) {
            currentCoroutineContext().ensureActive()
            val bytes = authJson.encodeToString(SupportInboxSnapshot.serializer(), snapshot.validate())
                .toByteArray(Charsets.UTF_8)
            // The encoded bytes get the same cap that read enforces, so no file is written that
            // read would reject for its size.
            require(bytes.size <= 4_194_304)
            storage.atomicWrite(file, bytes)
        }
    }
}
