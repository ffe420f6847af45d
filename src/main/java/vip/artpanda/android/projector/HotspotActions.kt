/*
 * Groups one no-argument callback per user control so they can be passed around as a single value.
 */
package vip.artpanda.android.projector

internal data class HotspotActions(
    val search: () -> Unit,
    val manual: () -> Unit,
    val scan: () -> Unit,
    val switchDevice: () -> Unit,
    val primary: () -> Unit,
    val check: () -> Unit,
    val cancel: () -> Unit,
)
