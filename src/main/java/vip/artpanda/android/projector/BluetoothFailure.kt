/*
 * Exception carrying a message and an optional BluetoothAccess value, which defaults to null.
 */
package vip.artpanda.android.projector

class BluetoothFailure(
    message: String,
    val access: BluetoothAccess? = null,
) : Exception(message)
