/*
 * Resolves only one fixed account hostname, to a single address literal. Any other hostname throws
 * UnknownHostException.
 */
package vip.artpanda.android.auth

import java.net.InetAddress
import java.net.UnknownHostException

import okhttp3.Dns

class ProductionOriginDns : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        if (hostname != "api.accounts.example") throw UnknownHostException("Unsupported account origin")
        return listOf(InetAddress.getByName("203.0.113.10"))
    }
}
