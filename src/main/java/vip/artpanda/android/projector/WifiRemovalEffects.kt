/*
 * Bundles the suspend callbacks that a Wi-Fi removal run works through: reading a snapshot,
 * listing, checking and forgetting networks, and Bluetooth confirmation. By default, pause waits
 * 250 ms and confirmationMs is 8,000 ms.
 */
package vip.artpanda.android.projector

import kotlinx.coroutines.delay

internal class WifiRemovalEffects(
    val read: suspend () -> WifiRemovalSnapshot,
    val networks: suspend (WifiRemovalSnapshot) -> List<WifiRemovalNetwork>,
    val status: suspend (WifiRemovalNetwork) -> WifiRemovalStatus,
    val forget: suspend (WifiRemovalNetwork) -> Unit,
    val confirmBluetoothAP: suspend () -> Boolean,
    val acceptedFinalRequest: suspend (Int) -> Unit,
    val progress: (Int, Int) -> Unit,
    val pause: suspend () -> Unit = { delay(250) },
    val now: () -> Long,
    val confirmationMs: Long = 8_000,
)
