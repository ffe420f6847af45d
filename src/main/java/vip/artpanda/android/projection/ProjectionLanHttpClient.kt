/*
 * Talks HTTP/1.1 to one LAN projector peer: two GETs read its identity and runtime state, and a
 * multipart POST uploads a JPEG. Every request passes through execute, which takes the cached
 * OkHttpClient from client(), derives a per-call copy with its own timeouts, turns OkHttp's
 * callback into a suspending result, and caps the response body size. The cached client is rebuilt
 * whenever the peer, or the socket factory returned for its address, differs from the cached one.
 * Rebuilding first tears down the old client through invalidate. After close, every later request
 * fails with TARGET_CHANGED.
 */
package vip.artpanda.android.projection

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.Proxy
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.SocketFactory
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Authenticator
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.CookieJar
import okhttp3.Dispatcher
import okhttp3.Dns
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink
import vip.artpanda.android.projector.LanError
import vip.artpanda.android.projector.LanException
import vip.artpanda.android.projector.ProjectorLanAddress
import vip.artpanda.android.projector.ProjectorLanIdentity
import vip.artpanda.android.projector.ProjectorNativeState

/**
 * OkHttp implementation for one already-selected private LAN projector. The
 * client pins DNS to the peer address and opens every socket through the
 * supplied SocketFactory; redirects, proxies, cookies, and authenticators are
 * all disabled.
 */
class ProjectionLanHttpClient(
    private val socketFactoryFor: (String) -> SocketFactory,
    private val wallClock: () -> Long = { System.currentTimeMillis() }
) : ProjectionLanWire {
    // Ties a built client to the peer and socket factory it was made for; data-class equality on
    // both decides whether it can be reused.
    private data class Pool(
        val peer: ProjectionLanPeer,
        val sockets: SocketFactory,
        val client: OkHttpClient
    )

    // Null before the first request and after invalidate; read and written only inside the
    // @Synchronized methods.
    private var pool: Pool? = null
    private var closed = false

    @Synchronized
    private fun client(peer: ProjectionLanPeer): OkHttpClient {
        // Checked under the same lock that close sets it under, so no client is built after close
        // returns.
        if (closed) throw LanException(LanError.TARGET_CHANGED)
        // The factory is asked again on every request, so a changed route for the same address is
        // noticed and forces a rebuild.
        val sockets = try {
            socketFactoryFor(peer.address)
        } catch (error: LanException) {
            throw error
        } catch (error: ProjectionNetworkException) {
            throw error
        } catch (_: Exception) {
            // Any other failure from the factory is reported as ROUTE_UNAVAILABLE, while
            // LanException and ProjectionNetworkException keep their own errors.
            throw LanException(LanError.ROUTE_UNAVAILABLE)
        }
        pool?.takeIf { it.peer == peer && it.sockets == sockets }?.let { return it.client }
        // Cancels the old client's calls and frees its connections before the replacement is
        // cached.
        invalidate()
        val builder = OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .cookieJar(CookieJar.NO_COOKIES)
            .cache(null)
            .authenticator(Authenticator.NONE)
            .proxyAuthenticator(Authenticator.NONE)
            .socketFactory(sockets)
            .dns(object : Dns {
                override fun lookup(hostname: String): List<InetAddress> {
                    // The resolver answers only for the peer's own address, so the client can
                    // reach no other host by name.
                    if (hostname != peer.address) throw IOException("Peer changed")
                    // Bytes are built from the parsed octets, so getByAddress makes the
                    // InetAddress without any lookup; an octet such as 192 becomes the signed byte
                    // -64.
                    val bytes = ProjectorLanAddress.octets(hostname)!!.map { it.toByte() }.toByteArray()
                    return listOf(InetAddress.getByAddress(bytes))
                }
            })
            .dispatcher(Dispatcher().apply { maxRequests = 1; maxRequestsPerHost = 1 })
            .connectionPool(ConnectionPool(1, 5, TimeUnit.MINUTES))
            .protocols(listOf(Protocol.HTTP_1_1))
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
        // The built client is cached together with the key it was built for.
        return builder.build().also { pool = Pool(peer, sockets, it) }
    }

    @Synchronized
    override fun invalidate() {
        pool?.client?.let { client ->
            client.dispatcher.cancelAll()
            client.connectionPool.evictAll()
            // After shutdown this executor accepts no new work, which is why the pool is cleared
            // right after.
            client.dispatcher.executorService.shutdown()
        }
        pool = null
    }

    override suspend fun identity(peer: ProjectionLanPeer): ProjectorLanIdentity =
        ProjectorLanIdentity.decode(read(peer, "/setting_get"))

    override suspend fun runtime(peer: ProjectionLanPeer): ProjectorNativeState =
        ProjectorNativeState.decode(read(peer, "/device_info"))

    private suspend fun read(peer: ProjectionLanPeer, path: String): ByteArray {
        val builder = url(peer, path)
        // Only the runtime read gets the current wall-clock time as a query value, so each such
        // URL differs from the last.
        if (path == "/device_info") builder.addQueryParameter("projection_delivery", wallClock().toString())
        val request = headers(Request.Builder().url(builder.build()))
            .get()
            .build()
        val response = execute(peer, request, 5_000)
        // Any status outside 2xx becomes HTTP_STATUS carrying the code, for example 404.
        if (response.status !in 200..299) throw LanException(LanError.HTTP_STATUS, response.status)
        return response.bytes
    }

    override suspend fun post(
        peer: ProjectionLanPeer,
        jpeg: ByteArray
    ): ProjectionUploadResponse {
        // Rejects an empty or oversized image before any body is built or connection made.
        if (jpeg.isEmpty() || jpeg.size > ProjectionArtworkEffectPixels.MAXIMUM_JPEG_BYTES) {
            throw ProjectionUploadException(ProjectionUploadError.INVALID_IMAGE)
        }
        // The UUID with its dashes removed adds 32 hex characters, making a fresh boundary per
        // upload.
        val boundary = "----WebKitFormBoundary${UUID.randomUUID().toString().replace("-", "")}"
        // The whole multipart body is built up front so its length is known.
        val bytes = ProjectionMultipart.body(jpeg, boundary)
        val sent = AtomicBoolean(false)
        val body = object : RequestBody() {
            override fun contentType(): MediaType = "multipart/form-data; boundary=$boundary".toMediaType()
            override fun contentLength(): Long = bytes.size.toLong()
            override fun isOneShot(): Boolean = true
            override fun writeTo(sink: BufferedSink) {
                // The first write sets the flag; any replay of this one-shot body, such as a
                // retry, throws instead of sending the image twice.
                if (!sent.compareAndSet(false, true)) throw IOException("Image replay refused")
                sink.write(bytes)
            }
        }
        val request = headers(Request.Builder().url(url(peer, "/playimg").build()))
            .header("Accept", "application/json, text/plain, */*")
            .header("Origin", "http://${peer.address}")
            .header("Referer", "http://${peer.address}/")
            .post(body)
            .build()
        // Returns the response whatever its status; unlike read, no 2xx check happens here.
        return execute(peer, request, 30_000)
    }

    // The setting artpanda.projector (host:port) sends the projector's requests to a stand-in on
    // this machine; by default they go to the peer itself on port 80.
    private fun url(peer: ProjectionLanPeer, path: String): HttpUrl.Builder {
        val endpoint = System.getProperty("artpanda.projector")?.split(':')
        return HttpUrl.Builder().scheme("http").host(endpoint?.get(0) ?: peer.address)
            .port(endpoint?.getOrNull(1)?.toInt() ?: 80).encodedPath(path)
    }

    private fun headers(builder: Request.Builder): Request.Builder =
        builder.header("Cache-Control", "no-cache, no-store")
            .header("User-Agent", "Artpanda/1.0 (Android; Native)")

    private suspend fun execute(
        peer: ProjectionLanPeer,
        request: Request,
        timeoutMs: Long
    ): ProjectionUploadResponse {
        // Stops a cancelled coroutine before a call is queued.
        coroutineContext.ensureActive()
        // newBuilder keeps the cached client's dispatcher and connection pool while replacing only
        // the timeouts.
        val call = client(peer).newBuilder()
            .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .build()
            .newCall(request)
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Every I/O failure collapses to TRANSPORT; the isActive check prevents
                    // resuming a continuation already cancelled.
                    if (continuation.isActive) continuation.resumeWithException(LanException(LanError.TRANSPORT))
                }

                override fun onResponse(call: Call, response: Response) {
                    val result = runCatching {
                        response.use { received ->
                            val body = received.body ?: throw ProjectionUploadException(
                                ProjectionUploadError.INVALID_RESPONSE
                            )
                            // A declared length over 256 KiB is refused early; an unknown length
                            // of -1 passes and is limited by the read loop.
                            if (body.contentLength() > 262144L) {
                                throw ProjectionUploadException(ProjectionUploadError.INVALID_RESPONSE)
                            }
                            val output = ByteArrayOutputStream()
                            body.byteStream().use { input ->
                                val buffer = ByteArray(8192)
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    // The running total is checked before each write, so with
                                    // 260000 bytes held a further 8192-byte read is refused.
                                    if (output.size() + read > 262144) {
                                        throw ProjectionUploadException(ProjectionUploadError.INVALID_RESPONSE)
                                    }
                                    output.write(buffer, 0, read)
                                }
                            }
                            ProjectionUploadResponse(
                                received.code,
                                output.toByteArray(),
                                received.header("Content-Type").orEmpty()
                            )
                        }
                    }
                    if (continuation.isActive) {
                        result.fold(
                            { continuation.resume(it) }
                        ) { error -> continuation.resumeWithException(
                            if (error is ProjectionUploadException || error is LanException) error
                            else LanException(LanError.TRANSPORT)
                        ) }
                    }
                }
            })
        }
    }

    @Synchronized
    override fun close() {
        // The flag is set first so that the teardown in invalidate is final.
        closed = true
        invalidate()
    }
}
