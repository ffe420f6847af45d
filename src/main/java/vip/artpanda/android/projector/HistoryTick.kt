/*
 * Takes owner, version and interaction counters and returns Unit without doing anything.
 */
package vip.artpanda.android.projector

internal suspend fun historyTick(
    ownerToken: Long,
    historyVersion: Long,
    interactionCount: Long,
) = Unit
