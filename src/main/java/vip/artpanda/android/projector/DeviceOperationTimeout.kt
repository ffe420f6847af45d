/*
 * Shared sixty-second limit, in milliseconds, for device operations.
 */
package vip.artpanda.android.projector

const val DEVICE_OPERATION_TIMEOUT_MS = 60_000L
