/*
 * Sends account requests over either a system path or a direct path, choosing one for each
 * request. Requests off the production HTTPS origin, or made while the direct path is marked
 * unavailable for the current network stamp, go straight to the system attempt. Other methods try
 * direct first and fall back to system only when the failure says the request never started. GET,
 * HEAD and OPTIONS race direct against a system attempt started after hedgeDelayMs, and the first
 * success wins. A direct failure disables that path until networkContext returns a different
 * stamp, and allowed and failed share that state under the instance lock.
 */
package vip.artpanda.android.auth

import java.net.Proxy
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.channels.Channel
import okhttp3.Authenticator
import okhttp3.ConnectionPool
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import okhttp3.Request

class AccountHttpTransport(
    private val system: AccountHttpAttempt,
    private val direct: AccountHttpAttempt,
    private val networkContext: () -> Any? = { Unit },
    private val hedgeDelayMs: Long = 700L
) {
    // Stamp that directUnavailable belongs to; initialized is needed because a null stamp cannot
    // be told apart from the initial null otherwise.
    private var context: Any? = null
    private var initialized = false
    private var directUnavailable = false

    @Throws(AccountAttemptFailure::class)
    suspend fun execute(request:Request, maximumBytes:Long):AccountHttpReply {
        currentCoroutineContext().ensureActive()
        val stamp = networkContext()
        val stablePath = production(request)
        if (!stablePath || !allowed(stamp)) return system.execute(request, maximumBytes)
        if (request.method !in setOf("GET", "HEAD", "OPTIONS")) {
            return try {
                direct.execute(request, maximumBytes)
            } catch (error: AccountAttemptFailure) {
                failed(stamp)
                // A started write may already have reached the server, so it is rethrown rather
                // than sent again on the system path.
                if (error.requestStarted) throw error
                currentCoroutineContext().ensureActive()
                system.execute(request, maximumBytes)
            }
        }
        // Idempotent requests race the direct path against a delayed system attempt.
        return supervisorScope {
            // Capacity 2 holds one reply from each attempt, so neither send waits on the receiver.
            val replies = Channel<ReadAttempt>(capacity = 2)
            val jobs = listOf(launch {
                try {
                    replies.send(ReadAttempt(true, Result.success(direct.execute(request, maximumBytes))))
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Only AccountAttemptFailure disables the direct path; other exceptions are
                    // still passed on as the direct reply.
                    if (error is AccountAttemptFailure) failed(stamp)
                    replies.send(ReadAttempt(true, Result.failure(error)))
                }
            }, launch {
                // A direct success within the delay cancels this job here, e.g. a reply at 300 ms
                // with the default 700 ms means no system request is made.
                delay(hedgeDelayMs)
                try {
                    replies.send(ReadAttempt(false, Result.success(system.execute(request, maximumBytes))))
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    replies.send(ReadAttempt(false, Result.failure(error)))
                }
            })
            var directError: Throwable? = null
            var systemError: Throwable? = null
            try {
                repeat(2) {
                    val attempt = replies.receive()
                    currentCoroutineContext().ensureActive()
                    // Returning leaves the scope through finally, which cancels whichever attempt
                    // is still running.
                    attempt.result.getOrNull()?.let { return@supervisorScope it }
                    if (attempt.direct) directError = attempt.result.exceptionOrNull()
                    else systemError = attempt.result.exceptionOrNull()
                }
                // When both attempts fail, the system error is thrown; the direct error is used
                // only if the system attempt produced none.
                throw systemError ?: directError
                    ?: AccountAttemptFailure(false)
            } finally {
                jobs.forEach { it.cancel() }
                replies.cancel()
            }
        }
    }

    @Synchronized
    private fun allowed(stamp: Any?):Boolean {
        // A new stamp re-enables direct: a failure under stamp 1 sets the flag, and the next call
        // with stamp 2 clears it.
        if (!initialized || context != stamp) {
            initialized = true
            context = stamp
            directUnavailable = false
        }
        return !directUnavailable
    }

    @Synchronized
    private fun failed(stamp: Any?) {
        // Failures reported under an older stamp are ignored, so they cannot disable direct for
        // the network now in use.
        if (context == stamp) directUnavailable = true
    }

    companion object {
        const val HOST = "api.example"
        const val IPV6 = "203.0.113.1"

        /**
         * Only https to HOST on port 443 counts; plain http or port 8443 goes to the system
         * client.
         */
        fun production(request: Request):Boolean = request.url.run {
            isHttps && host == HOST && port == 443
        }

        /**
         * Keeps the system client's other settings but uses its own DNS, no proxy, a separate
         * connection pool and a 2.5 s connect timeout.
         */
        fun directClient(system:OkHttpClient):OkHttpClient =
            system.newBuilder()
                .dns(ProductionOriginDns())
                .proxy(Proxy.NO_PROXY)
                .connectionPool(ConnectionPool())
                .connectTimeout(2_500L, TimeUnit.MILLISECONDS)
                .build()

        fun create(
            client: OkHttpClient = systemClient(),
            networkContext: () -> Any? = { Unit }
        ): AccountHttpTransport =
            AccountHttpTransport(
                OkHttpAccountAttempt(client),
                OkHttpAccountAttempt(directClient(client), 2_500L),
                networkContext
            )

        /**
         * Redirects, cookies, auth challenges, caching and retries after connection failure are
         * all switched off.
         */
        fun systemClient():OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .callTimeout(25, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .followRedirects(false)
                .followSslRedirects(false)
                .cookieJar(CookieJar.NO_COOKIES)
                .authenticator(Authenticator.NONE)
                .proxyAuthenticator(Authenticator.NONE)
                .cache(null)
                .build()
    }
}
