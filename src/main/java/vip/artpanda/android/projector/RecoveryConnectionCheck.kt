package vip.artpanda.android.projector

// Default connection check: accepts every connection without doing anything.
private suspend fun recoveryConnectionCheck(
  connection: ProjectorNetworkConnection,
  compare: suspend () -> Boolean,
) {
}
