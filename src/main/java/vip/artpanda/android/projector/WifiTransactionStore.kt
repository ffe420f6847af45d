/*
 * Declares storage of WifiCheckpoint values keyed by a session string, plus per-session activate
 * and deactivate.
 */
package vip.artpanda.android.projector

interface WifiTransactionStore {
    fun activate(session: String, account: String)
    fun load(session: String, peer: String): WifiCheckpoint?
    fun save(session: String, checkpoint: WifiCheckpoint)
    fun clear(session: String, checkpoint: WifiCheckpoint)
    fun deactivate(session: String)
}
