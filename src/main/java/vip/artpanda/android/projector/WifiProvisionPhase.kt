/*
 * Provisioning stages; SENDING and WAITING count as busy in WifiProvisionState.
 */
package vip.artpanda.android.projector

enum class WifiProvisionPhase { IDLE, SENDING, WAITING, READY, FAILED }
