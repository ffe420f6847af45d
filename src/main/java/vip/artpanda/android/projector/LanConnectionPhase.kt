/*
 * Lists the LAN connection phases: idle, verifying, ready and failed.
 */
package vip.artpanda.android.projector

enum class LanConnectionPhase { IDLE, VERIFYING, READY, FAILED }
