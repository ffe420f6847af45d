/*
 * Maps protocol device states to display states with titles. UNKNOWN, CHECKING and STANDBY share
 * one title, and from maps null or any other state to UNKNOWN.
 */
package vip.artpanda.android.projector

enum class ObservedPower(val title: String) {
    UNKNOWN("未开机"),
    CHECKING("未开机"),
    STANDBY("未开机"),
    STARTING("正在开机"),
    RUNNING("已开机"),
    FAULT("电源异常");

    companion object {
        fun from(state: ProjectorPowerProtocol.DeviceState?): ObservedPower = when (state) {
            ProjectorPowerProtocol.DeviceState.STANDBY -> STANDBY
            ProjectorPowerProtocol.DeviceState.STARTING -> STARTING
            ProjectorPowerProtocol.DeviceState.RUNNING -> RUNNING
            ProjectorPowerProtocol.DeviceState.FAULT -> FAULT
            else -> UNKNOWN
        }
    }
}
