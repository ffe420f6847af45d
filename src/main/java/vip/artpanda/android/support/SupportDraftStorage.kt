/*
 * Stores one support request draft as JSON in the project storage scope, running on the IO
 * dispatcher. read checks the scope and file, caps size, renames a legacy request key, then
 * decodes and validates. write always stores the envelope, so a null request is saved as an
 * explicit empty draft.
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
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import vip.artpanda.android.auth.authJson
import vip.artpanda.android.works.ProjectStorageScope

internal class SupportDraftStorage(
    private val storage: ProjectStorageScope,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : SupportDraftPersistence {
    @Serializable
    private data class Saved(val request: SupportSubmission?)

    private val file: File get() = storage.imageFile("support-request.json")

    override suspend fun read(): SupportSubmission? = withContext(io) {
        storage.requireActive()
        storage.requireRegularOrMissing(file)
        if (!file.exists()) return@withContext null
        /**
         * Files over 64 KiB (65,536 bytes) fail with IllegalArgumentException before any bytes are
         * read.
         */
        require(Files.size(file.toPath()) <= 64 * 1024L)
        val bytes = Files.newInputStream(file.toPath(), LinkOption.NOFOLLOW_LINKS).use { it.readBytes() }
        /**
         * Cancellation and scope state are checked again after the blocking read, so a draft
         * loaded from a closed scope is discarded.
         */
        currentCoroutineContext().ensureActive()
        storage.requireActive()
        val saved = authJson.parseToJsonElement(bytes.decodeToString()).jsonObject
        val request = saved["request"] as? JsonObject
        // Older drafts kept the request text under "question" instead of "text".
        val migrated = if (request != null && "text" !in request && "question" in request) {
            // Only the request object is rewritten; other top-level keys are kept, and an existing
            // "text" key wins over "question".
            JsonObject(saved + ("request" to JsonObject(request - "question" + ("text" to request.getValue("question")))))
        } else saved
        authJson.decodeFromJsonElement(Saved.serializer(), migrated).request?.validate()
    }

    override suspend fun write(request: SupportSubmission?) {
        withContext(io) {
            currentCoroutineContext().ensureActive()
            storage.atomicWrite(file, authJson.encodeToString(Saved.serializer(), Saved(request)).toByteArray())
        }
    }
}
