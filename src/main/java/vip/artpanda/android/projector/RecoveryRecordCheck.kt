package vip.artpanda.android.projector

// Default record check: accepts every record without doing anything.
private suspend fun recoveryRecordCheck(
  connection: ProjectorNetworkConnection,
  record: WifiDeviceRecord,
  compare: suspend () -> Boolean,
) {
}
