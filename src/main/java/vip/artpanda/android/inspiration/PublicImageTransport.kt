/*
 * Downloads one image over HTTPS and bridges OkHttp's callback API into a suspending call. The
 * default client allows at most three concurrent requests per host and never follows redirects,
 * retries, stores cookies, authenticates or caches. download checks the URL before any network
 * work, then enqueues the call. The callback resumes the coroutine once, with either a
 * PublicImageResponse or a GalleryException, and cancelling the coroutine cancels the call.
 */
package vip.artpanda.android.inspiration

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Authenticator
import okhttp3.Call
import okhttp3.Callback
import okhttp3.CookieJar
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

internal class PublicImageTransport(
    private val calls: okhttp3.Call.Factory = client()
) : InspirationImageTransport {
    companion object {
        internal fun client(): OkHttpClient = OkHttpClient.Builder()
            .dispatcher(Dispatcher().apply { maxRequestsPerHost = 3 })
            .connectTimeout(25, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .callTimeout(45, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .followRedirects(false)
            .followSslRedirects(false)
            .cookieJar(CookieJar.NO_COOKIES)
            .authenticator(Authenticator.NONE)
            .proxyAuthenticator(Authenticator.NONE)
            .cache(null)
            .build()
    }

    override suspend fun download(url: String): PublicImageResponse {
        val request = Request.Builder().url(url)
            .header("Accept", "image/png,image/jpeg,image/webp")
            .header("Cache-Control", "no-cache")
            .get()
            .build()
        // URLs that are not HTTPS, or that carry a username, a password or a fragment, fail with
        // INVALID_IMAGE before any call is made.
        if (
            !request.url.isHttps ||
            request.url.username.isNotEmpty() ||
            request.url.password.isNotEmpty() ||
            request.url.fragment != null
        ) {
            throw GalleryException(GalleryError.INVALID_IMAGE)
        }
        return suspendCancellableCoroutine { continuation ->
            val call = calls.newCall(request)
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // The isActive checks keep a cancelled or already resumed continuation from
                    // being resumed again.
                    if (continuation.isActive) continuation.resumeWithException(
                        GalleryException(GalleryError.DOWNLOAD_FAILED, e)
                    )
                }
                override fun onResponse(call: Call, response: Response) {
                    try {
                        // use closes the response on every path, including the throws inside it.
                        val output = response.use {
                            val body = response.body ?: throw GalleryException(GalleryError.DOWNLOAD_FAILED)
                            // An unknown length is reported as -1, which passes this check. The
                            // buffered check below still catches such bodies when they are too
                            // large.
                            if (response.code != 200 || body.contentLength() > InspirationPolicy.MAX_IMAGE_BYTES) {
                                throw GalleryException(GalleryError.DOWNLOAD_FAILED)
                            }
                            val source = body.source()
                            // Buffer one byte past the limit so oversized bodies are detected.
                            source.request(InspirationPolicy.MAX_IMAGE_BYTES + 1L)
                            if (source.buffer.size > InspirationPolicy.MAX_IMAGE_BYTES) {
                                throw GalleryException(GalleryError.INVALID_IMAGE)
                            }
                            PublicImageResponse(
                                status = response.code,
                                url = response.request.url.toString(),
                                mimeType = body.contentType()?.let { "${it.type}/${it.subtype}" },
                                bytes = source.buffer.readByteArray()
                            )
                        }
                        if (continuation.isActive) continuation.resume(output)
                    } catch (error: Exception) {
                        // GalleryExceptions pass through unchanged. Any other exception is wrapped
                        // as DOWNLOAD_FAILED.
                        if (continuation.isActive) continuation.resumeWithException(
                            error as? GalleryException
                                ?: GalleryException(GalleryError.DOWNLOAD_FAILED, error)
                        )
                    }
                }
            })
        }
    }
}
