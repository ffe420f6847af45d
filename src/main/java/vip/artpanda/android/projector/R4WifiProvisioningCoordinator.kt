package vip.artpanda.android.projector

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlin.text.Charsets

private suspend fun R4WifiProvisioningCoordinator.connectPeer(
    peer: WifiLiveConnection,
    ssid: String,
    password: String,
    security: Int,
    transport: WifiTransport,
    client: WifiApiClient,
    failureGeneration: Long,
) {
    val expectedIdentity = WifiPeerVerification.read(
        transport = transport,
        address = peer.device.address,
        expectedDeviceId = peer.verifiedDeviceId,
        operatorSelectedDeviceId = peer.savedDeviceId.takeIf {
            // The operator's saved device ID is passed only for saved-device history; otherwise
            // null.
            peer.history == WifiOnboardingHistory.SAVED_DEVICE
        },
    )
    // Reading the identity suspends, so the peer is re-checked before capabilities are queried.
    requireCurrent(peer, failureGeneration)
    // Fails before any checkpoint is built or saved, so unsupported peers leave nothing persisted.
    if (!client.getCapabilities().supportsProvisioning) throw WifiApiException(WifiApiError.UNSUPPORTED)
    val checkpoint = WifiCheckpoint(
        transactionId = transactionId(),
        peerAddress = peer.device.address,
        expectedIdentity = expectedIdentity,
        accountId = account,
        networkId = ssid.toByteArray(Charsets.UTF_8),
        timestampMs = wallClock(),
    )
    val reply = client.connect(
        ssid,
        password,
        security,
        checkpoint.transactionId,
        // Persist the checkpoint before the request goes out, re-checking the peer around the save.
        beforeSend = {
            requireCurrent(peer, failureGeneration)
            withContext(io) { checkpoints.save(session, checkpoint) }
            requireCurrent(peer, failureGeneration)
            submittedInFlow = checkpoint.transactionId
            mutable.update { it.copy(phase = WifiProvisionPhase.WAITING, checkpoint = checkpoint) }
        },
        progress = { publishProgress(it, peer, failureGeneration) },
    )
    // The reply is confirmed against this same checkpoint and failure generation.
    confirmCurrent(client, peer, checkpoint, reply, failureGeneration)
}
