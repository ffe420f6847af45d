/*
 * Combines device Wi-Fi and projector control LAN capabilities into one interface.
 */
package vip.artpanda.android.projector

interface ProjectorDeviceLan : DeviceWifiLan, ProjectorControlLan
