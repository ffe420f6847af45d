/*
 * Exception named after its scan error kind, with optional remote status.
 */
package vip.artpanda.android.projector

class WifiScanException(val kind: WifiScanError, val remoteStatus: Int? = null) : Exception(kind.name)
