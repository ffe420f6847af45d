package vip.artpanda.android.works

/**
 * Equality compares both session and account.
 */
internal data class ProjectOwner(val session: String, val account: String)
