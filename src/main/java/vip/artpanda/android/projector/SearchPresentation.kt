/*
 * Nests the home flag pair with search visibility into one pair.
 */
package vip.artpanda.android.projector

internal fun searchPresentation(
    home: Pair<Boolean, Boolean>,
    searchVisible: Boolean,
): Pair<Pair<Boolean, Boolean>, Boolean> = home to searchVisible
