/*
 * Adapts an Android SQLiteDatabase to ProjectSql. A factory opens the file read-only or creates it
 * when missing, statements and queries take positional arguments, and query rows come back as
 * lists of Kotlin values. Transactions are controlled by the caller through paired begin and
 * commit or rollback calls.
 */
package vip.artpanda.android.works

import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteProgram

class AndroidProjectSql private constructor(
    private val db: SQLiteDatabase,
) : ProjectSql {
    companion object {
        /**
         * Foreign keys are enabled only on writable connections; if that setup throws, the new
         * database is closed before the error is rethrown.
         */
        val factory = ProjectSqlFactory { file, readOnly ->
            val mode = if (readOnly) SQLiteDatabase.OPEN_READONLY else SQLiteDatabase.CREATE_IF_NECESSARY
            val db = SQLiteDatabase.openDatabase(
                file.absolutePath,
                null,
                mode or SQLiteDatabase.NO_LOCALIZED_COLLATORS,
            )
            try {
                if (!readOnly) db.setForeignKeyConstraintsEnabled(true)
                AndroidProjectSql(db)
            } catch (error: Exception) {
                db.close()
                throw error
            }
        }
    }

    /**
     * Positions are 1-based, so the first argument binds at 1. Float widens to Double, any other
     * Number binds through toLong, and unsupported types such as Boolean throw.
     */
    private fun SQLiteProgram.bind(args: List<Any?>) {
        for ((index, value) in args.withIndex()) {
            val position = index + 1
            when (value) {
                null -> bindNull(position)
                is String -> bindString(position, value)
                is ByteArray -> bindBlob(position, value)
                is Float -> bindDouble(position, value.toDouble())
                is Double -> bindDouble(position, value)
                is Number -> bindLong(position, value.toLong())
                else -> error("Unsupported SQLite value")
            }
        }
    }

    override fun execute(sql: String, args: List<Any?>) {
        db.compileStatement(sql).use { statement ->
            statement.bind(args)
            statement.execute()
        }
    }

    override fun query(sql: String, args: List<Any?>): List<List<Any?>> {
        // The selection arguments are a string array, so typed arguments are bound in the cursor
        // factory instead, keeping integers and blobs in their types.
        val cursor = db.rawQueryWithFactory(
            SQLiteDatabase.CursorFactory { _, driver, table, query ->
                query.bind(args)
                SQLiteCursor(driver, table, query)
            },
            sql,
            emptyArray(),
            "",
        )
        return cursor.use { resultSet ->
            buildList {
                while (resultSet.moveToNext()) {
                    add(List(resultSet.columnCount) { column ->
                        when (resultSet.getType(column)) {
                            Cursor.FIELD_TYPE_NULL -> null
                            Cursor.FIELD_TYPE_INTEGER -> resultSet.getLong(column)
                            Cursor.FIELD_TYPE_FLOAT -> resultSet.getDouble(column)
                            Cursor.FIELD_TYPE_BLOB -> resultSet.getBlob(column)
                            else -> resultSet.getString(column)
                        }
                    })
                }
            }
        }
    }

    override fun begin() {
        db.beginTransactionNonExclusive()
    }

    override fun commit() {
        db.setTransactionSuccessful()
        db.endTransaction()
    }

    override fun rollback() {
        // Outside a transaction this does nothing; ending without marking success discards the
        // changes.
        if (db.inTransaction()) db.endTransaction()
    }

    override fun close() {
        db.close()
    }
}
