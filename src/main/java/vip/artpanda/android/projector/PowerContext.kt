/*
 * Holds the connection, address, account session and display name for one projector.
 */
package vip.artpanda.android.projector

data class PowerContext(
    val connectionId: String,
    val address: String,
    val accountSession: String,
    val name: String
)
