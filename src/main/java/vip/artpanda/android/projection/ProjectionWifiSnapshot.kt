/*
 * Holds a keyed list of subnets and checks whether an address falls in any of them.
 */
package vip.artpanda.android.projection

import vip.artpanda.android.projector.ProjectorLanAddress

data class ProjectionWifiSnapshot(
    val key: String,
    val subnets: List<ProjectionWifiSubnet>,
) {
    /**
     * An empty subnet list always gives false.
     */
    fun contains(address: String): Boolean =
        ProjectorLanAddress.valid(address) && subnets.any { it.contains(address) }
}
