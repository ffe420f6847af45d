/*
 * Holds one network address with a prefix length and tests whether a candidate address belongs to
 * it.
 */
package vip.artpanda.android.projection

import vip.artpanda.android.projector.ProjectorLanAddress

data class ProjectionWifiSubnet(
    val address: String,
    val prefix: Int,
) {
    fun contains(candidate: String): Boolean {
        // A prefix of 0 or above 32 never matches.
        if (prefix !in 1..32) return false

        // An unparseable network address gives false.
        val network = ProjectorLanAddress.octets(address)?.map(Int::toByte)?.toByteArray() ?: return false
        return ProjectorLanAddress.inSubnet(candidate, network, prefix)
    }
}
