/*
 * Returns the saved names by reading history, without any update step.
 */
package vip.artpanda.android.projector

internal suspend fun HotspotCoordinator.restoreSaved(): HotspotSavedNames =
    history.read()
