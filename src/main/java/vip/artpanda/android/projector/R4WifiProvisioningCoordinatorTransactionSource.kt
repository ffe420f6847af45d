/*
 * Exposes the receiver's next transaction id as a plain Long supplier.
 */
package vip.artpanda.android.projector

internal class R4WifiProvisioningCoordinatorTransactionSource(
    private val receiver: WifiTransactionIds,
) : () -> Long {
    override fun invoke() = receiver.next()
}
