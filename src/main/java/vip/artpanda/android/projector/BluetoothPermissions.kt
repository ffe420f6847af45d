/*
 * Picks runtime permission names by API level: scan and connect from 31 upward, otherwise fine
 * location.
 */
package vip.artpanda.android.projector

object BluetoothPermissions {

    fun required(api: Int): List<String> =
        if (api >= 31) listOf(
            "android.permission.BLUETOOTH_SCAN",
            "android.permission.BLUETOOTH_CONNECT",
        ) else listOf("android.permission.ACCESS_FINE_LOCATION")
}
