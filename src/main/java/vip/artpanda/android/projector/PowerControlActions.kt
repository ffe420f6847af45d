/*
 * Bundles the power-control callbacks into one value so they can be passed around together.
 */
package vip.artpanda.android.projector

data class PowerControlActions(
    val done: () -> Unit,
    val select: (DiscoveredProjector) -> Unit,
    val retry: () -> Unit,
    val read: () -> Unit,
    val choose: () -> Unit,
    val refresh: () -> Unit,
    val identity: () -> Unit,
    val on: () -> Unit,
    val off: () -> Unit
)
