/*
 * Enumerates four primary actions: connecting a device, configuring or checking Wi-Fi, and
 * projecting.
 */
package vip.artpanda.android.projector

enum class WorkbenchPrimaryAction {
    CONNECT_DEVICE, CONFIGURE_WIFI, CHECK_WIFI, PROJECT
}
