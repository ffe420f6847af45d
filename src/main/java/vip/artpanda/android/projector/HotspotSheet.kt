/*
 * Lists the three hotspot sheet modes: MANUAL, SWITCH and SCAN.
 */
package vip.artpanda.android.projector

internal enum class HotspotSheet { MANUAL, SWITCH, SCAN }
