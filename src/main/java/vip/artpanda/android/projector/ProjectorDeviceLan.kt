package vip.artpanda.android.projector

/**
 * One type carrying both the DeviceWifiLan and ProjectorControlLan members.
 */
internal interface ProjectorDeviceLan : DeviceWifiLan, ProjectorControlLan
