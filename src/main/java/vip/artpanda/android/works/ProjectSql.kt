package vip.artpanda.android.works

import java.io.Closeable

/**
 * Closable SQL handle with explicit transaction calls; query returns rows as lists of column
 * values.
 */
interface ProjectSql: Closeable {
    fun begin()
    fun commit()
    fun rollback()
    fun execute(sql: String, args: List<Any?> = emptyList())
    fun query(sql: String, args: List<Any?> = emptyList()): List<List<Any?>>
}
