/*
 * Wraps the Android Wi-Fi candidates source as a no-argument function returning its current String
 * list.
 */
package vip.artpanda.android.app

import vip.artpanda.android.projector.AndroidWifiCandidates

internal class DevicesWifiCandidates(
    private val receiver: AndroidWifiCandidates,
) : () -> List<String> {
    override fun invoke() = receiver.current()
}
