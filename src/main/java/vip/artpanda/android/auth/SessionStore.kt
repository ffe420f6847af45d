/*
 * Interface for reading, saving and clearing one AccountSession; read may return null, and clear
 * takes an optional id that defaults to null.
 */
package vip.artpanda.android.auth

interface SessionStore {
    fun read(): AccountSession?
    fun save(session: AccountSession)
    fun clear(expectedId: String? = null)
}
