/*
 * Names the two Wi-Fi provisioning routes: R4 and LEGACY.
 */
package vip.artpanda.android.projector

enum class WifiProvisioningRoute { R4, LEGACY }
