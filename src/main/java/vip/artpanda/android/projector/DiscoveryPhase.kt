/*
 * Lists the stages of scanning for, connecting to and validating a projector.
 */
package vip.artpanda.android.projector

enum class DiscoveryPhase { IDLE, SCANNING, RESULTS, EMPTY, CONNECTING, VALIDATING, CONNECTED, FAILED }
