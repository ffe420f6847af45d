/*
 * Holds a join target checked at construction; a null SSID marks a search.
 */
package vip.artpanda.android.projector

internal class HotspotJoinRequest(
    val ssid: String?,
    val passphrase: String?,
    val isOpen: Boolean
) {
    init {
        require(ssid == null || HotspotPolicy.acceptsSsid(ssid))
        require(HotspotPolicy.acceptsPassphrase(passphrase.orEmpty(), isOpen))
    }

    val searches: Boolean
        get() = ssid == null

    /**
     * Leaves the SSID and passphrase out of logged text.
     */
    override fun toString(): String = "HotspotJoinRequest(searches=$searches, isOpen=$isOpen)"
}
