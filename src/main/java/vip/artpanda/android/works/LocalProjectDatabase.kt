/*
 * Keeps a per-account library of project items in a SQLite database inside the storage scope's
 * directory, next to the image files those items name. The constructor opens the database, creates
 * or checks the schema, ties the file to the scope's owner account, imports legacy metadata once,
 * and then finishes any file deletions still queued. Queries and writes go through locked or
 * transaction, which hold one reentrant lock and check before and after that the database is open
 * and the scope is active. Each item is stored as a JSON payload with query columns beside it,
 * plus work_refs rows for its files and URLs, and put keeps all of these in step. Permanent
 * deletion happens in two phases: scheduleDeletion writes tombstones and queues unreferenced files
 * inside a transaction, and drainPendingFiles removes those files from disk after the commit.
 */
package vip.artpanda.android.works

import java.io.Closeable
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Once close() has run or the scope goes inactive, every guarded call throws UNAVAILABLE; now
 * supplies the createdAt value for newly imported items.
 */
class LocalProjectDatabase(
    val scope: ProjectStorageScope,
    private val factory: ProjectSqlFactory = AndroidProjectSql.factory,
    private val now: () -> Double = ProjectDate::now
) : Closeable {
    /**
     * Reentrant, so a transaction body can call locked methods such as project() or counts() on
     * the same thread without deadlocking.
     */
    private val lock = ReentrantLock()
    private val sql: ProjectSql
    /**
     * Set by close() or by a failed constructor; ensureOpen turns it into UNAVAILABLE.
     */
    private var closed = false

    init {
        scope.requireActive()
        val file = scope.imageFile(FILENAME)
        scope.requireRegularOrMissing(file)
        sql = try {
            factory.open(file, false)
        } catch (error: Exception) {
            throw ProjectStorageException(ProjectStorageError.UNAVAILABLE, error)
        }
        try {
            // Makes a call wait up to 5000 ms on a locked database instead of failing at once.
            sql.query("PRAGMA busy_timeout=5000")
            // SQLite leaves foreign keys off per connection; without this, deleting a works row
            // would not cascade to its work_refs rows, and scheduleDeletion's reference count
            // would still see the deleted item's own files.
            sql.execute("PRAGMA foreign_keys=ON")
            sql.execute("PRAGMA synchronous=FULL")
            // Schema creation, the owner check and the migration share one transaction, so a
            // failure part way rolls all of them back and the next open starts again.
            transaction {
                val version = scalar("PRAGMA user_version")
                // A new file reports 0 and a file set up here reports 1; anything higher is
                // refused rather than read with this schema.
                if (version > 1) throw ProjectStorageException(ProjectStorageError.NEWER_SCHEMA)
                execute("CREATE TABLE IF NOT EXISTS library_meta (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
                val owner = strings("SELECT value FROM library_meta WHERE key='owner'").firstOrNull()
                // The first account to open the file claims it, and a different account later gets
                // WRONG_ACCOUNT.
                if (owner != null && owner != scope.owner.account) {
                    throw ProjectStorageException(ProjectStorageError.WRONG_ACCOUNT)
                }
                if (owner == null) execute("INSERT INTO library_meta VALUES ('owner', ?)", scope.owner.account)
                // payload holds the whole serialized item; the other columns copy fields of it so
                // that filters, ordering and dedupe can run in SQL.
                execute("CREATE TABLE IF NOT EXISTS works (id TEXT PRIMARY KEY, payload BLOB NOT NULL, search_text TEXT NOT NULL, created REAL NOT NULL, projected REAL, archived REAL, digest TEXT, catalog TEXT)")
                execute("CREATE TABLE IF NOT EXISTS work_refs (work_id TEXT NOT NULL REFERENCES works(id) ON DELETE CASCADE, kind TEXT NOT NULL, value TEXT NOT NULL, PRIMARY KEY(work_id,kind,value))")
                execute("CREATE INDEX IF NOT EXISTS works_created ON works(archived,created DESC,id)")
                execute("CREATE INDEX IF NOT EXISTS works_projected ON works(archived,projected DESC,id)")
                execute("CREATE INDEX IF NOT EXISTS works_digest ON works(digest)")
                execute("CREATE INDEX IF NOT EXISTS works_catalog ON works(catalog)")
                execute("CREATE INDEX IF NOT EXISTS refs_value ON work_refs(kind,value)")
                // deleted_sources holds tombstones for ids and addresses, and pending_files is the
                // queue of image names waiting to be removed from disk.
                execute("CREATE TABLE IF NOT EXISTS deleted_sources (value TEXT PRIMARY KEY)")
                execute("CREATE TABLE IF NOT EXISTS pending_files (name TEXT PRIMARY KEY)")
                // The 'migrated' flag is written in the same transaction, so legacy metadata is
                // imported at most once per database.
                if (scalar("SELECT COUNT(*) FROM library_meta WHERE key='migrated'") == 0) {
                    val items = ProjectMetadata(scope).load().orEmpty()
                    // Duplicate ids abort the whole open, because put's INSERT OR REPLACE would
                    // otherwise quietly keep only the last copy.
                    if (items.map(ProjectItem::id).distinct().size != items.size) throw ProjectStorageException(ProjectStorageError.INVALID_METADATA)
                    items.forEach { item ->
                        val withDigest = if (item.contentDigest != null || item.generatedByAI || item.imageFilename == null) item
                        else item.copy(contentDigest = digestOfExisting(item.imageFilename))
                        // A digest is computed only for items that lack one, are not AI-generated
                        // and name an image; if that file is not a regular file, the digest stays
                        // null.
                        put(withDigest)
                    }
                    execute("INSERT INTO library_meta VALUES ('migrated','1')")
                }
                execute("PRAGMA user_version=1")
            }
            // Runs after the setup commit, retrying deletions left queued by an earlier session.
            drainPendingFiles()
        } catch (error: Exception) {
            sql.close()
            closed = true
            // Storage errors are rethrown unchanged, and any other failure is wrapped as
            // UNAVAILABLE after the connection is closed.
            throw (error as? ProjectStorageException) ?: ProjectStorageException(ProjectStorageError.UNAVAILABLE, error)
        }
    }

    private fun ensureOpen() {
        if (closed) throw ProjectStorageException(ProjectStorageError.UNAVAILABLE)
        scope.requireActive()
    }

    /**
     * The second check discards a result computed while the scope became inactive, so callers
     * never act on data from a deactivated scope.
     */
    private fun <T> locked(body: () -> T): T = lock.withLock {
        ensureOpen()
        val value = body()
        ensureOpen()
        value
    }

    /**
     * afterCommit runs only after a successful commit; on any error the rollback is attempted, and
     * a failed rollback is ignored so the original error is the one thrown.
     */
    private fun <T> transaction(afterCommit: () -> Unit = {}, body: () -> T): T = locked {
        sql.begin()
        try {
            val value = body()
            // Checked just before commit so a scope deactivated during body rolls the changes
            // back.
            ensureOpen()
            sql.commit()
            afterCommit()
            value
        } catch (error: Exception) {
            runCatching { sql.rollback() }
            throw error
        }
    }

    private fun execute(statement: String, vararg parameters: Any?) {
        sql.execute(statement, parameters.toList())
    }
    /**
     * Returns the first column of the first row as an Int, or 0 when there is no row or the value
     * is not a number.
     */
    private fun scalar(statement: String, vararg parameters: Any?): Int =
        sql.query(statement, parameters.toList()).firstOrNull()?.firstOrNull()?.let { (it as? Number)?.toInt() } ?: 0
    /**
     * Rows whose first column is not a string are dropped rather than failing.
     */
    private fun strings(statement: String, vararg parameters: Any?): List<String> =
        sql.query(statement, parameters.toList()).mapNotNull { it.firstOrNull() as? String }
    /**
     * Each row's first column must be a payload blob; a single row that cannot be decoded or
     * validated fails the whole query with INVALID_METADATA.
     */
    private fun records(statement: String, vararg parameters: Any?): List<ProjectItem> =
        sql.query(statement, parameters.toList()).map {
            try {
                ProjectStoragePolicy.validate(
                    ProjectStoragePolicy.decodeItem(it.firstOrNull() as? ByteArray ?: throw ProjectStorageException(ProjectStorageError.INVALID_METADATA))
                )
            } catch (error: Exception) {
                throw ProjectStorageException(ProjectStorageError.INVALID_METADATA, error)
            }
        }

    /**
     * Collection choices and sort orders come only from the fixed branches below; search text and
     * paging values are bound as parameters.
     */
    fun page(collection: ProjectCollection, search: String = "", offset: Int = 0, limit: Int = collection.pageSize): ProjectPage = locked {
        // Example: limit 20 fetches 21 rows; if 21 come back, the page holds 20 and reports that
        // more follow. A limit of 0 becomes 1, and 900 becomes 500.
        val boundedLimit = limit.coerceIn(1, 500)
        val predicate = when (collection) {
            ProjectCollection.WORKS -> "archived IS NULL"
            ProjectCollection.PROJECTED -> "archived IS NULL AND projected IS NOT NULL"
            ProjectCollection.ARCHIVED -> "archived IS NOT NULL"
        }
        val order = when (collection) {
            ProjectCollection.WORKS -> "created DESC,id ASC"
            ProjectCollection.PROJECTED -> "projected DESC,id ASC"
            ProjectCollection.ARCHIVED -> "archived DESC,id ASC"
        }
        // Uses the same searchKey as put, so the substring test compares normalized text with
        // normalized text; when the key is empty, the ?='' test lets every row through.
        val key = ProjectStoragePolicy.searchKey(search.trim())
        // One extra row tells whether another page follows.
        val rows = records(
            "SELECT payload FROM works WHERE $predicate AND (?='' OR instr(search_text,?)>0) ORDER BY $order LIMIT ? OFFSET ?",
            key,
            key,
            boundedLimit + 1,
            offset.coerceAtLeast(0)
        )
        ProjectPage(rows.take(boundedLimit), rows.size > boundedLimit)
    }

    fun all(includeArchived: Boolean = true): List<ProjectItem> = locked {
        records("SELECT payload FROM works " + (if (includeArchived) "ORDER BY created DESC,id ASC" else "WHERE archived IS NULL ORDER BY created DESC,id ASC"))
    }

    /**
     * The id is normalized before lookup, and a payload whose own id differs from its row key is
     * treated as corrupt.
     */
    fun project(id: String): ProjectItem? = locked {
        val uuid = ProjectStoragePolicy.uuid(id)
        records("SELECT payload FROM works WHERE id=?", uuid).firstOrNull()
            ?.also { if (it.id != uuid) throw ProjectStorageException(ProjectStorageError.INVALID_METADATA) }
    }

    /**
     * All items are written or none are.
     */
    fun upsert(items: List<ProjectItem>): Unit = transaction { items.forEach(::put) }

    fun needsLegacyChatRecovery(): Boolean = locked {
        scalar("SELECT COUNT(*) FROM library_meta WHERE key='chat_reconciled'") == 0
    }

    /**
     * INSERT OR REPLACE makes repeated calls harmless.
     */
    fun finishLegacyChatRecovery(): Unit = transaction {
        execute("INSERT OR REPLACE INTO library_meta VALUES ('chat_reconciled','1')")
    }

    /**
     * Reuses a work with the same content digest or catalog id before creating a new one, and
     * deletes a newly written image if the transaction does not commit.
     */
    fun importImage(data: ByteArray, title: String? = null, type: String = "导入图片", catalogId: String? = null, availableBytes: Long? = null): ProjectItem {
        var createdFile: File? = null
        var committed = false
        try {
            return transaction({ committed = true }) {
                val digest = digest(data)
                // A null catalogId turns the catalog match off; among several matches, unarchived
                // works sort first (false sorts before true), then newest.
                val existing = records(
                    "SELECT payload FROM works WHERE digest=? OR (? IS NOT NULL AND catalog=?) ORDER BY (archived IS NOT NULL),created DESC,id ASC LIMIT 1",
                    digest,
                    catalogId,
                    catalogId
                ).firstOrNull()
                val item = if (existing != null) {
                    existing.imageFilename?.let {
                        val file = scope.imageFile(it)
                        scope.requireRegularOrMissing(file)
                        // Rewrites the image when the matched work's file has gone, after checking
                        // that there is room; a matched archived work is also unarchived.
                        if (!file.isFile) {
                            ProjectStoragePolicy.requireCapacity(data.size, availableBytes ?: scope.availableBytes())
                            scope.atomicWrite(file, data)
                        }
                    }
                    existing.copy(archivedAt = null).also { put(it) }
                } else {
                    ProjectStoragePolicy.requireCapacity(data.size, availableBytes ?: scope.availableBytes())
                    val file = scope.imageFile(UUID.randomUUID().toString().uppercase(Locale.ROOT) + ".jpg")
                    // Counts archived works too; with 4 rows the default title is "个人作品 5".
                    val number = scalar("SELECT COUNT(*) FROM works") + 1
                    ProjectItem(
                        title = title ?: "个人作品 $number",
                        type = type,
                        createdAt = now(),
                        imageFilename = file.name,
                        catalogSubjectID = catalogId,
                        contentDigest = digest
                    ).also {
                        // The file is written before put, and createdFile is recorded so that the
                        // catch block can remove it if put or the commit fails.
                        scope.atomicWrite(file, data)
                        createdFile = file
                        put(it)
                    }
                }
                item
            }
        } catch (error: Exception) {
            // committed is set only by afterCommit, so a file that belongs to committed data is
            // never deleted here.
            if (!committed) createdFile?.let { runCatching { Files.deleteIfExists(it.toPath()) } }
            throw error
        }
    }

    /**
     * A null date unarchives the item.
     */
    fun setArchived(id: String, date: Double?): Unit = transaction {
        val item = project(id) ?: throw ProjectStorageException(ProjectStorageError.MISSING_FILE)
        put(item.copy(archivedAt = date))
    }

    /**
     * Only active works are matched; if the names and addresses point to zero works or to more
     * than one, nothing is recorded.
     */
    fun recordProjection(localNames: Set<String>, remoteAddresses: Set<String>, date: Double): Unit = transaction {
        val ids = linkedSetOf<String>()
        localNames.forEach { ids += strings("SELECT work_id FROM work_refs JOIN works ON works.id=work_id WHERE kind='file' AND value=? AND archived IS NULL", it) }
        remoteAddresses.forEach { ids += strings("SELECT work_id FROM work_refs JOIN works ON works.id=work_id WHERE kind='url' AND value=? AND archived IS NULL", it) }
        if (ids.size != 1) return@transaction
        // lastProjectedAt never moves backwards: a stored 100 with a date of 90 stays 100, and a
        // null value takes the date.
        project(ids.single())?.let { put(it.copy(lastProjectedAt = maxOf(it.lastProjectedAt ?: Double.NEGATIVE_INFINITY, date))) }
    }

    /**
     * source is tried before remote, taking the newest AI-generated work that references the
     * address; otherwise it falls back to a plain id lookup, which may return a work that is not
     * AI-generated.
     */
    fun generatedMatch(id: String, source: String?, remote: String): ProjectItem? = locked {
        listOfNotNull(source, remote).forEach { address ->
            records("SELECT payload FROM works JOIN work_refs ON works.id=work_id WHERE kind='url' AND value=? ORDER BY created DESC,id ASC", address)
                .firstOrNull { it.generatedByAI }
                ?.let { return@locked it }
        }
        project(id)
    }

    /**
     * True if the normalized id or any of the addresses was tombstoned by an earlier permanent
     * deletion.
     */
    fun wasPermanentlyDeleted(id: String, addresses: List<String>): Boolean = locked {
        (listOf(ProjectStoragePolicy.uuid(id)) + addresses).any {
            scalar("SELECT COUNT(*) FROM deleted_sources WHERE value=?", it) > 0
        }
    }

    /**
     * Only archived items can be deleted. If removing the files fails after the commit, their
     * names stay in pending_files and a later drain retries them.
     */
    fun permanentlyDelete(id: String) {
        transaction {
            val item = project(id) ?: throw ProjectStorageException(ProjectStorageError.MISSING_FILE)
            if (item.archivedAt == null) throw ProjectStorageException(ProjectStorageError.NOT_ARCHIVED)
            scheduleDeletion(item)
        }
        drainPendingFiles()
    }

    /**
     * Binds a snapshot of archived ids to the owner, so items archived afterwards are not deleted
     * by this plan.
     */
    fun archivedDeletionPlan(): ProjectDeletionPlan = locked {
        ProjectDeletionPlan(scope.owner, strings("SELECT id FROM works WHERE archived IS NOT NULL ORDER BY id").map(ProjectStoragePolicy::uuid))
    }

    fun permanentlyDeleteArchived(plan: ProjectDeletionPlan): Int {
        val deleted = transaction {
            if (plan.owner != scope.owner) throw ProjectStorageException(ProjectStorageError.WRONG_ACCOUNT)
            var count = 0
            // Ids that have vanished or been unarchived since the plan was made are skipped, and
            // the returned count covers only works actually deleted.
            plan.projectIds.distinct().forEach { id ->
                val item = project(id)
                if (item?.archivedAt != null) {
                    scheduleDeletion(item)
                    count++
                }
            }
            count
        }
        drainPendingFiles()
        return deleted
    }

    fun counts(): ProjectCounts = locked {
        ProjectCounts(
            scalar("SELECT COUNT(*) FROM works WHERE archived IS NULL"),
            scalar("SELECT COUNT(*) FROM works WHERE archived IS NOT NULL"),
            scalar("SELECT COUNT(*) FROM pending_files")
        )
    }

    private fun scheduleDeletion(item: ProjectItem) {
        (setOf(item.id) + item.remoteAddresses).forEach {
            execute("INSERT OR IGNORE INTO deleted_sources VALUES (?)", it)
        }
        // Must come before the reference count: the cascade removes this item's own refs, so the
        // count only sees other works still using a file.
        execute("DELETE FROM works WHERE id=?", item.id)
        item.filenames.forEach { filename ->
            if (
                ProjectStoragePolicy.artworkFilename(filename) &&
                scalar("SELECT COUNT(*) FROM work_refs WHERE kind='file' AND value=?", filename) == 0
            ) {
                execute("INSERT OR IGNORE INTO pending_files VALUES (?)", filename)
            }
        }
    }

    /**
     * counts() re-enters the same lock, which the reentrant lock allows.
     */
    fun usage(): ProjectStorageUsage = locked {
        val counts = counts()
        // Reclaimable files are those referenced by archived works and by no active work.
        val reclaimable = strings(
            "SELECT DISTINCT value FROM work_refs JOIN works ON works.id=work_id WHERE kind='file' AND archived IS NOT NULL AND value NOT IN (" +
                "SELECT value FROM work_refs JOIN works ON works.id=work_id WHERE kind='file' AND archived IS NULL)"
        ).toSet()
        var total = 0L
        var reclaimableBytes = 0L
        // The total covers every regular file in the directory, the database file included,
        // without following links; reclaimable bytes count only files that exist.
        Files.newDirectoryStream(scope.directory.toPath()).use { stream ->
            stream.forEach { path ->
                if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                    val size = Files.size(path)
                    total += size
                    if (path.fileName.toString() in reclaimable) reclaimableBytes += size
                }
            }
        }
        ProjectStorageUsage(counts.activeCount, counts.archivedCount, total, reclaimableBytes, counts.pendingFileCount)
    }

    private fun drainPendingFiles(): Unit = transaction {
        strings("SELECT name FROM pending_files").forEach { name ->
            if (!ProjectStoragePolicy.artworkFilename(name)) {
                execute("DELETE FROM pending_files WHERE name=?", name)
                return@forEach
            }
            // A name that a work references again is dequeued without being deleted.
            if (scalar("SELECT COUNT(*) FROM work_refs WHERE kind='file' AND value=?", name) == 0) {
                val file = scope.imageFile(name)
                try {
                    if (Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                        // A directory or link under that name stays queued and untouched; I/O
                        // errors below also leave the row for a later attempt.
                        if (!Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) return@forEach
                        ensureOpen()
                        Files.delete(file.toPath())
                    }
                } catch (error: ProjectStorageException) {
                    // Closing or deactivation propagates and rolls back the queue changes, but
                    // files already deleted stay deleted; their rows are removed on the next
                    // drain, which finds the file gone.
                    throw error
                } catch (error: Exception) {
                    return@forEach
                }
            }
            execute("DELETE FROM pending_files WHERE name=?", name)
        }
    }

    private fun put(validatorInput: ProjectItem) {
        val value = ProjectStoragePolicy.validate(validatorInput)
        // Each filename goes through scope.imageFile before anything is written, so any exception
        // it raises stops put before the row changes.
        value.filenames.forEach { scope.imageFile(it) }
        val payload = ProjectStoragePolicy.json.encodeToString(ProjectItem.serializer(), value).toByteArray(Charsets.UTF_8)
        val search = ProjectStoragePolicy.searchKey(value.title + "\n" + value.type)
        execute(
            "INSERT OR REPLACE INTO works(id,payload,search_text,created,projected,archived,digest,catalog) VALUES (?,?,?,?,?,?,?,?)",
            value.id,
            payload,
            search,
            ProjectDate.unix(value.createdAt),
            value.lastProjectedAt?.let(ProjectDate::unix),
            value.archivedAt?.let(ProjectDate::unix),
            value.contentDigest,
            value.catalogSubjectID
        )
        // Refs are cleared and rebuilt so they match the new payload's filenames and addresses
        // exactly.
        execute("DELETE FROM work_refs WHERE work_id=?", value.id)
        listOf("file" to value.filenames, "url" to value.remoteAddresses).forEach { (kind, addresses) ->
            addresses.forEach { execute("INSERT INTO work_refs VALUES (?,?,?)", value.id, kind, it) }
        }
    }

    private fun digestOfExisting(filename: String): String? {
        val file = scope.imageFile(filename)
        // Returns null for a missing file or a link, so migration keeps such items without a
        // digest.
        if (!Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) return null
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { stream ->
            val buffer = ByteArray(256 * 1024)
            while (true) {
                // Checked every 256 KiB so that hashing a large file stops once the scope becomes
                // inactive.
                ensureOpen()
                val count = stream.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // Each byte is masked to 0..255 and written as two lowercase hex digits, giving 64
        // characters, the same format as digest(), so migrated and imported digests compare equal.
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * Taking the lock waits for any running call to finish, and a second close does nothing.
     */
    override fun close() = lock.withLock {
        if (!closed) {
            closed = true
            sql.close()
        }
    }

    companion object {
        const val FILENAME = "projects.sqlite"

        /**
         * Builds the hex string with the same byte masking as digestOfExisting, so both produce
         * matching digest strings.
         */
        fun digest(data: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it.toInt() and 0xff) }

        /**
         * Reads the file references of a database file directly, without constructing an instance
         * or running setup; references from archived works are included, and any name that fails
         * the artwork filename check makes the whole call fail with INVALID_METADATA.
         */
        fun referencedFiles(
            file: File,
            factory: ProjectSqlFactory = AndroidProjectSql.factory
        ): Set<String> {
            val directory = file.parentFile ?: throw ProjectStorageException(ProjectStorageError.UNAVAILABLE)
            if (
                !Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS) ||
                !Files.isDirectory(directory.toPath(), LinkOption.NOFOLLOW_LINKS)
            ) {
                throw ProjectStorageException(ProjectStorageError.UNAVAILABLE)
            }
            return factory.open(file, true).use { sql ->
                sql.query("SELECT value FROM work_refs WHERE kind='file'").map {
                    val name = it.firstOrNull() as? String
                    if (name == null || !ProjectStoragePolicy.artworkFilename(name)) {
                        throw ProjectStorageException(ProjectStorageError.INVALID_METADATA)
                    }
                    name
                }.toSet()
            }
        }
    }
}
