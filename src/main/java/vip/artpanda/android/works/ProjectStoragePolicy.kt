/*
 * Decodes and checks stored work metadata and holds shared storage rules. decodeItem and
 * decodeItems require a JSON object with every required key and rewrite the id into uppercase UUID
 * form. validate applies the same id rule plus finite timestamps and allowed filenames. Name
 * checks, search folding and the free-space gate are used by the storage code around it.
 */
package vip.artpanda.android.works

import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

object ProjectStoragePolicy {
    /**
     * With explicitNulls off, null fields are left out when encoding and absent nullable keys
     * decode as null.
     */
    val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }

    private fun decode(value: JsonElement): ProjectItem {
        val objectValue = value as? JsonObject ?: throw ProjectStorageException(ProjectStorageError.INVALID_METADATA)
        // Every stored item must carry all required keys before it is decoded.
        if (!objectValue.keys.containsAll(listOf("id", "title", "type", "createdAt", "generatedByAI", "projected"))) {
            throw ProjectStorageException(ProjectStorageError.INVALID_METADATA)
        }
        val item = json.decodeFromJsonElement<ProjectItem>(objectValue)
        return item.copy(id = uuid(item.id))
    }

    fun decodeItem(bytes: ByteArray): ProjectItem = decode(json.parseToJsonElement(bytes.toString(Charsets.UTF_8)))

    /**
     * The top level must be an array, and one bad element makes the whole list fail.
     */
    fun decodeItems(bytes: ByteArray): List<ProjectItem> =
        (json.parseToJsonElement(bytes.toString(Charsets.UTF_8)) as? JsonArray)
            ?.map { decode(it) }
            ?: throw ProjectStorageException(ProjectStorageError.INVALID_METADATA)

    fun uuid(value: String): String {
        if (!Regex("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}").matches(value)) {
            throw ProjectStorageException(ProjectStorageError.INVALID_METADATA)
        }
        // For example "abcdef01-2345-6789-abcd-ef0123456789" comes back as
        // "ABCDEF01-2345-6789-ABCD-EF0123456789".
        return java.util.UUID.fromString(value).toString().uppercase(Locale.ROOT)
    }

    fun filename(name: String): Boolean = name.isNotEmpty() &&
        name != "." &&
        name != ".." &&
        name.toByteArray(Charsets.UTF_8).size <= 255 &&
        '/' !in name &&
        '\\' !in name &&
        name.codePoints().noneMatch { Character.isISOControl(it) || Character.getType(it) == Character.FORMAT.toInt() }

    fun artworkFilename(name: String): Boolean =
        filename(name) && name.lowercase(Locale.ROOT) !in setOf(
            "projects.json", "projects.fallback.json", "projects.sqlite", "projects.sqlite-journal",
            "projects.sqlite-wal", "projects.sqlite-shm", "support-request.json"
        )

    fun searchKey(value: String): String = java.text.Normalizer.normalize(value, java.text.Normalizer.Form.NFKD)
        .replace(Regex("\\p{M}+"), "")
        .uppercase(Locale.ROOT)
        .lowercase(Locale.ROOT)

    fun validate(item: ProjectItem): ProjectItem {
        if (!item.createdAt.isFinite() ||
            item.lastProjectedAt?.isFinite()?.not() == true ||
            item.archivedAt?.isFinite()?.not() == true ||
            item.filenames.any { !artworkFilename(it) }
        ) {
            throw ProjectStorageException(ProjectStorageError.INVALID_METADATA)
        }
        return item.copy(id = uuid(item.id))
    }

    fun requireCapacity(bytes: Int, available: Long?) {
        // Keeps a 5 MiB reserve on top of the bytes to be written.
        if (available != null && available < bytes.toLong() + 5L * 1024L * 1024L) {
            throw ProjectStorageException(ProjectStorageError.INSUFFICIENT_SPACE)
        }
    }
}
