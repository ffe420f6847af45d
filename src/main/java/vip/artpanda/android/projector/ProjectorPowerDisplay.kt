/*
 * Maps power readings to user-facing titles and decides which actions the UI may offer. UNKNOWN,
 * CHECKING, STANDBY and SHUTDOWN_REQUESTED all share one title.
 */
package vip.artpanda.android.projector

enum class ProjectorPowerDisplay(val title: String) {
    UNKNOWN("未开机"), CHECKING("未开机"), STANDBY("未开机"), RUNNING("已开机"),
    BUSY("设备忙"), STARTING("正在开机"), FAULT("电源异常"), SHUTTING_DOWN("正在关机"),
    SHUTDOWN_REQUESTED("未开机");

    val canShutDown get() = this == RUNNING; val canOfferExplicitWake get() = this == UNKNOWN || this == STANDBY || this == SHUTDOWN_REQUESTED
    val working get() = this == CHECKING || this == STARTING || this == SHUTTING_DOWN
    companion object {
        /**
         * A failed readback gives UNKNOWN; a success with ready=false gives BUSY.
         */
        fun readback(succeeded: Boolean, ready: Boolean = true) = if (!succeeded) UNKNOWN else if (ready) RUNNING else BUSY
        /**
         * Matches by enum name, so valueOf throws IllegalArgumentException for an ObservedPower
         * name with no entry here.
         */
        fun bluetooth(observed: ObservedPower) = valueOf(observed.name)
        /**
         * A LAN reading takes priority over Bluetooth, and UNKNOWN is returned when neither is
         * present.
         */
        fun dashboard(hasLan: Boolean, lan: ProjectorPowerDisplay, hasBle: Boolean, ble: ObservedPower) = when {
            hasLan -> lan; hasBle -> bluetooth(ble); else -> UNKNOWN
        }
    }
}
