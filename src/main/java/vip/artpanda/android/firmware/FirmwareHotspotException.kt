/*
 * Open exception whose reason string is stored and also passed on as the exception message.
 */
package vip.artpanda.android.firmware

/**
 * Being open lets subclasses define more specific hotspot failures.
 */
open class FirmwareHotspotException(val reason: String) : Exception(reason)
