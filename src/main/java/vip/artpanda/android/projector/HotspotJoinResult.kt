/*
 * Outcomes a platform connect call can report for a join.
 */
package vip.artpanda.android.projector

internal enum class HotspotJoinResult { AVAILABLE, CANCELLED, SETTINGS_REQUIRED }
