/*
 * Lists the two connection stages: connecting and validating services.
 */
package vip.artpanda.android.projector

enum class BluetoothConnectStage {
    CONNECTING,
    VALIDATING_SERVICES,
}
