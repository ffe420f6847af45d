package vip.artpanda.android.works

/**
 * Value type pairing a session string with an account string; equality compares both.
 */
data class ProjectOwner(val session: String, val account: String)
