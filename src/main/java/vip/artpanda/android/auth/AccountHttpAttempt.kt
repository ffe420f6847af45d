package vip.artpanda.android.auth

import okhttp3.Request

/**
 * Executes an account HTTP [Request], reading a response of at most [maximumBytes].
 */
interface AccountHttpAttempt {
    /**
     * maximumBytes bounds how much of the response is read.
     */
    suspend fun execute(request: Request, maximumBytes: Long): AccountHttpReply
}
