/*
 * Implements SupportService by handing the fixed account session to SessionRepository on every
 * call, so each message, image upload, image download and history page is made for that one
 * account.
 */
package vip.artpanda.android.support

import vip.artpanda.android.auth.AccountSession
import vip.artpanda.android.auth.SessionRepository

internal class SessionSupportService(
    private val sessions: SessionRepository,
    private val session: AccountSession,
) : SupportService {
    private val images = SupportImageTransport()

    override suspend fun submit(request: SupportSubmission): SupportMessage =
        sessions.submitSupportMessage(session, request)

    override suspend fun submitImage(request: SupportImageSubmission): SupportMessage =
        sessions.submitSupportImage(session, request)

    /**
     * Bytes come through SupportImageTransport, which receives the repository download as a
     * lambda; one transport instance serves all calls on this service.
     */
    override suspend fun imageBytes(image: SupportImage): ByteArray =
        images.load(image) { sessions.supportImage(session, image.id) }

    override suspend fun messages(before: String?): SupportHistory =
        sessions.supportMessages(session, before)
}
