/*
 * Turns RSSI into a 0–3 bar count and label.
 */
package vip.artpanda.android.projector

object BluetoothSignal {

    fun valid(rssi: Int): Boolean = rssi in -127..20

    fun bars(rssi: Int): Int =
        if (!valid(rssi)) 0 else if (rssi >= -55) 3 else if (rssi >= -70) 2 else 1

    fun label(rssi: Int): String = when (bars(rssi)) {
        3 -> "信号很强"
        2 -> "信号良好"
        1 -> "信号较弱"
        else -> "信号未知"
    }

    /**
     * Lies outside the valid range, so it maps to 0 bars.
     */
    const val UNKNOWN = 127
}
