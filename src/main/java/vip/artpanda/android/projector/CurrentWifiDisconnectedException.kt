/*
 * Signals that the device itself reported its Wi-Fi as disconnected.
 */
package vip.artpanda.android.projector

class CurrentWifiDisconnectedException :
    Exception("Device reports Wi-Fi disconnected")
