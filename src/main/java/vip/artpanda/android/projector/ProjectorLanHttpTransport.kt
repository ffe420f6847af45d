/*
 * Sends plain-HTTP GET requests to a projector at a literal LAN address and returns the response
 * body as bytes, capped at a size limit. Each public read, submit, command and forget call passes
 * through execute. execute derives a one-off OkHttpClient from the shared base settings, with a
 * socket factory for that address, a DNS resolver limited to that address, and timeouts for that
 * call. readBounded turns OkHttp's async callback into a cancellable suspension and streams the
 * body into memory, failing once it passes the cap.
 */
package vip.artpanda.android.projector

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.Proxy
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.io.use
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Authenticator
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.CookieJar
import okhttp3.Dns
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class ProjectorLanHttpTransport(private val socketFactoryFor: (String) -> SocketFactory) : LanWifiRemovalTransport {
    /**
     * Shared settings only: no proxy, redirects, retries, cookies, cache or authentication.
     * execute copies them with newBuilder for every call.
     */
    private val base = OkHttpClient.Builder().proxy(Proxy.NO_PROXY).followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false).cookieJar(CookieJar.NO_COOKIES).cache(null).authenticator(Authenticator.NONE).proxyAuthenticator(Authenticator.NONE).build()
    /**
     * Version-document reads may return up to 3 * 1024 * 1024 = 3,145,728 bytes; every other read
     * is capped at 262,144.
     */
    override suspend fun read(request: LanReadRequest): ByteArray =
        execute(request.address, request.path, request.query, request.timeoutMs, maxBytes = if (request.permitsVersionDocument) 3 * 1024 * 1024 else 256 * 1024)
    suspend fun readFirmwareContent(address: String, path: String, maximum: Int): ByteArray {
        // Only these four paths have a nonzero cap. Any other path gets 0, so the range 1..0 is
        // empty and the check below always rejects it.
        val limit = when (path) { "/index.html" -> 2 * 1024 * 1024; "/core.bin" -> 2 * 1024 * 1024; "/device_info" -> 64 * 1024; "/setting_get" -> 64 * 1024; else -> 0 }
        // For example, maximum 100_000 fails for /device_info (cap 65,536) but passes for
        // /core.bin.
        if (!ProjectorLanAddress.valid(address) || maximum !in 1..limit) throw LanException(LanError.INVALID_ADDRESS)
        return execute(address, path, emptyList(), 8_000, maxBytes = maximum)
    }
    override suspend fun submit(request: LanWifiSubmission): ByteArray = execute(request.address, "/wifi_submit", request.query(), 5_000)
    override suspend fun command(request: LanCommandRequest): ByteArray = execute(request.address, "/misc_submit", request.query, request.command.timeoutMs)
    /**
     * The pre-encoded network query is used instead of the empty parameter list.
     */
    override suspend fun forget(request: LanForgetRequest): ByteArray = execute(request.address, "/wifi_unsaved", emptyList(), 4_000, request.network.encodedQuery)

    private suspend fun execute(address: String, path: String, query: List<Pair<String,String>>, timeoutMs: Long, encodedQuery: String? = null, maxBytes: Int = 256 * 1024): ByteArray {
        // Stops before any client or socket is built if the coroutine is already cancelled.
        coroutineContext.ensureActive()
        val client = try {
            base.newBuilder()
                .socketFactory(socketFactoryFor(address))
                .connectionPool(ConnectionPool(0, 1L, TimeUnit.SECONDS))
                // Resolve only the requested literal address, never through system DNS.
                .dns(object : Dns {
                    override fun lookup(hostname: String): List<InetAddress> {
                        // Lookups for any hostname other than the requested address fail.
                        if (hostname != address) throw IOException()
                        return listOf(InetAddress.getByAddress(ProjectorLanAddress.octets(hostname)!!.map { it.toByte() }.toByteArray()))
                    }
                })
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .callTimeout(timeoutMs + 3_000, TimeUnit.MILLISECONDS)
                .build()
        } catch (exception: LanException) {
            // A LanException raised while building, such as from socketFactoryFor, passes through
            // unchanged; other builder failures become TRANSPORT.
            throw exception
        } catch (_: Exception) {
            throw LanException(LanError.TRANSPORT)
        }
        val url = HttpUrl.Builder().scheme("http").host(address).encodedPath(path).apply {
            // A pre-encoded query replaces the parameter list entirely; addQueryParameter
            // percent-encodes each name and value.
            if (encodedQuery != null) encodedQuery(encodedQuery) else query.forEach { addQueryParameter(it.first, it.second) }
        }.build()
        // The connection pool is emptied in the finally block after every outcome.
        val call = client.newCall(Request.Builder().url(url).header("Cache-Control", "no-cache, no-store").header("Connection", "close").get().build())
        return try { readBounded(call, maxBytes) }
        catch (throwable: Throwable) {
            // Cancellation and LanException propagate as they are, any other Exception becomes
            // TRANSPORT, and non-Exception throwables are rethrown.
            when (throwable) {
                is CancellationException -> throw throwable
                is LanException -> throw throwable
                is Exception -> throw LanException(LanError.TRANSPORT)
                else -> throw throwable
            }
        }
        finally { client.connectionPool.evictAll() }
    }

    /**
     * Suspends until the callback resumes it; cancelling the coroutine cancels the OkHttp call.
     */
    private suspend fun readBounded(call: Call, maxBytes: Int): ByteArray = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val result = runCatching {
                    response.use { current ->
                        if (!current.isSuccessful) throw LanException(LanError.HTTP_STATUS, current.code)
                        val body = current.body ?: throw LanException(LanError.INVALID_RUNTIME)
                        // contentLength is -1 when the length is unknown, which never exceeds the
                        // cap, so the streaming check still guards the size.
                        if (body.contentLength() > maxBytes) throw LanException(LanError.INVALID_RUNTIME)
                        body.byteStream().use { input ->
                            val output = ByteArrayOutputStream()
                            val buffer = ByteArray(8 * 1024)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                // The check runs before each write, so a body of exactly maxBytes
                                // passes: with 262,144 allowed, 262,144 bytes succeed and 262,145
                                // throw.
                                if (output.size() + read > maxBytes) throw LanException(LanError.INVALID_RUNTIME)
                                output.write(buffer, 0, read)
                            }
                            output.toByteArray()
                        }
                    }
                }
                // Skips resuming a continuation that is no longer active; failures other than
                // LanException become TRANSPORT.
                if (continuation.isActive) result.fold({ continuation.resume(it) }, { continuation.resumeWithException(if (it is LanException) it else LanException(LanError.TRANSPORT)) })
            }
            override fun onFailure(call: Call, e: IOException) {
                // When a cancelled call reports failure, the continuation is already inactive, so
                // the cancellation is not turned into a TRANSPORT error.
                if (continuation.isActive) continuation.resumeWithException(LanException(LanError.TRANSPORT))
            }
        })
    }
}
