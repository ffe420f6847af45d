/*
 * An exception carrying a failure kind, with that kind's description as its message.
 */
package vip.artpanda.android.firmware

class FirmwareUpgradeException(val kind: FirmwareUpgradeFailure) : Exception(kind.description)
