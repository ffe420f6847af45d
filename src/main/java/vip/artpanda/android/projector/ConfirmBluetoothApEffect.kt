/*
 * Binds an id to the confirmBluetoothAP callback so it can run without arguments, returning the
 * callback's answer.
 */
package vip.artpanda.android.projector

internal class ConfirmBluetoothApEffect(
    private val confirmBluetoothAP: suspend (String) -> Boolean,
    private val id: String,
) {
    suspend operator fun invoke(): Boolean = confirmBluetoothAP(id)
}
