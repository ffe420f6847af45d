/*
 * The recovery step to offer the user; WifiProvisionState defaults to REENTER_WIFI.
 */
package vip.artpanda.android.projector

enum class WifiRecovery { REENTER_WIFI, CHECK_DEVICE_STATUS }
