package vip.artpanda.android.auth

import okio.BufferedSink
import okhttp3.MediaType
import okhttp3.RequestBody

/** Wraps a request body as one-shot, so OkHttp never sends an account request's body twice. */
internal class AccountOneShotBody(private val body: RequestBody) : RequestBody() {
    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = body.contentLength()

    override fun isOneShot(): Boolean = true

    override fun writeTo(sink: BufferedSink) = body.writeTo(sink)
}
