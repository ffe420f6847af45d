/*
 * Snapshots the device's active network together with its link addresses, giving null when there
 * is no connectivity service or active network.
 */
package vip.artpanda.android.auth

import android.content.Context
import android.net.ConnectivityManager

class AndroidAccountNetworkState(context: Context) {
    private val connectivity = context.applicationContext.getSystemService(ConnectivityManager::class.java)

    fun current(): Any? {
        val network = connectivity?.activeNetwork ?: return null
        // Addresses go into a set, so their order doesn't affect equality; this is null when link
        // properties are unavailable.
        val linkAddresses = connectivity.getLinkProperties(network)?.linkAddresses?.map { it.address }?.toSet()
        return network to linkAddresses
    }
}
