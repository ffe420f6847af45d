/*
 * Runs one account HTTP request on a locked-down copy of a shared OkHttp client and suspends until
 * it gets a size-limited UTF-8 reply or a failure. An event listener sets a flag once request
 * headers start. An optional timer cancels the call if that has not happened in time. Both flags
 * decide whether a failure counts as a timeout.
 */
package vip.artpanda.android.auth

import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Authenticator
import okhttp3.Call
import okhttp3.Callback
import okhttp3.CookieJar
import okhttp3.EventListener
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** 每次登录调用新建一次性 OkHttp Call；协程取消时一并取消该 Call。 */
class OkHttpAccountAttempt(
    private val base: OkHttpClient,
    private val connectDeadlineMs: Long? = null,
) : AccountHttpAttempt {
    override suspend fun execute(request: Request, maximumBytes: Long): AccountHttpReply = coroutineScope {
        // The limit is 2 MiB; a zero or negative limit throws IllegalArgumentException before any
        // network work.
        require(maximumBytes in 1L..(2L * 1024 * 1024))
        val started = AtomicBoolean(false)
        val expired = AtomicBoolean(false)
        // Turns off retries, redirects, cookies, cache and auth challenges, so the request goes
        // out at most once, exactly as given; the shared base client is not changed.
        val client = base.newBuilder()
            .retryOnConnectionFailure(false).followRedirects(false).followSslRedirects(false)
            .cookieJar(CookieJar.NO_COOKIES).cache(null)
            .authenticator(Authenticator.NONE).proxyAuthenticator(Authenticator.NONE)
            .eventListener(object : EventListener() {
                override fun requestHeadersStart(call: Call) { started.set(true) }
            })
            .build()
        // A body that is not one-shot is wrapped in AccountOneShotBody; one-shot bodies and
        // requests without a body pass through as they are.
        val safeRequest = request.body?.let { body ->
            if (!body.isOneShot()) request.newBuilder().method(request.method, AccountOneShotBody(body)).build() else request
        } ?: request
        val call = client.newCall(safeRequest)
        // 连接超时计时器挂在本次 Call 所在的协程作用域上；请求头开始发送前到期则标记超时并取消该 Call。
        val deadline = connectDeadlineMs?.let { deadlineMs ->
            launch { delay(deadlineMs); if (!started.get()) { expired.set(true); call.cancel() } }
        }
        // The finally block cancels the timer, so coroutineScope does not wait out its delay after
        // the call has finished.
        try {
            // The coroutine resumes only once; the isActive checks in both callbacks drop any
            // result that arrives after cancellation.
            suspendCancellableCoroutine<AccountHttpReply> { cont ->
                cont.invokeOnCancellation { call.cancel() }
                // 把 IO 异常转换为带连接阶段与超时信息的失败
                fun failure(e: IOException) = AccountAttemptFailure(
                    started.get(),
                    expired.get() ||
                        e is SocketTimeoutException ||
                        e is InterruptedIOException && e.message == "timeout",
                )
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        if (cont.isActive) cont.resumeWithException(failure(e))
                    }
                    override fun onResponse(call: Call, response: Response) {
                        val result = runCatching {
                            response.use {
                                val source = it.body?.source()
                                // A declared length over the limit is rejected before any read; an
                                // unknown length (-1) falls through to the buffered check.
                                if ((it.body?.contentLength() ?: 0L) > maximumBytes) throw AuthFailure(0, "INVALID_RESPONSE", "账号服务返回了无法识别的内容，请重试。")
                                // Asks for one byte more than the limit. With a limit of 1024,
                                // buffering 1025 bytes makes the size exceed the limit and throws;
                                // a shorter body just buffers to its end.
                                source?.request(maximumBytes + 1)
                                if ((source?.buffer?.size ?: 0L) > maximumBytes) throw AuthFailure(0, "INVALID_RESPONSE", "账号服务返回了无法识别的内容，请重试。")
                                // A response with no body gives empty text.
                                AccountHttpReply(it.code, source?.buffer?.readUtf8().orEmpty(), it.header("Retry-After"))
                            }
                        }
                        // IOExceptions raised while reading become AccountAttemptFailure;
                        // AuthFailure and any other error pass through unchanged.
                        if (cont.isActive) result.fold(cont::resume) { e ->
                            cont.resumeWithException(if (e is IOException) failure(e) else e)
                        }
                    }
                })
            }
        } finally { deadline?.cancel() }
    }
}
