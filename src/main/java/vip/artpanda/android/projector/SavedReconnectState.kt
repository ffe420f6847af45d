/*
 * Immutable status of a saved reconnect; the defaults describe an idle state with nothing loaded.
 */
package vip.artpanda.android.projector

data class SavedReconnectState(
    val planning: Boolean = false,
    val plan: SavedReconnectPlan? = null,
    val usesBluetoothRecovery: Boolean = false,
    val message: String? = null,
    val historyLoaded: Boolean = false
)
