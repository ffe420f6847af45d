/*
 * Wraps a ProjectStorageError and uses its message as the exception text.
 */
package vip.artpanda.android.works

class ProjectStorageException(
    val kind: ProjectStorageError,
    cause: Throwable? = null
) : Exception(kind.message, cause)
