package vip.artpanda.android.works

import java.io.File

/**
 * Opens a ProjectSql on a database file, read-only when readOnly is set; a lambda can implement
 * it.
 */
fun interface ProjectSqlFactory {
    fun open(file: File, readOnly: Boolean): ProjectSql
}
