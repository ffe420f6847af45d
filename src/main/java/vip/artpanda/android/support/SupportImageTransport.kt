package vip.artpanda.android.support

import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import vip.artpanda.android.auth.AuthFailure

/**
 * Downloads support images from their signed URLs. An expired URL, or one the host refuses
 * (403/404/410), is signed again through refresh once; a second refusal counts as a deleted image.
 */
internal class SupportImageTransport(private val client: OkHttpClient = OkHttpClient()) {
    suspend fun load(image: SupportImage, refresh: suspend () -> SupportImage): ByteArray {
        val first = if (Instant.parse(image.expiresAt).isAfter(Instant.now())) fetch(image) else null
        return first ?: fetch(refresh()) ?: throw AuthFailure(404, "NOT_FOUND", "Support image is gone")
    }

    private suspend fun fetch(image: SupportImage): ByteArray? = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(image.validatedUrl()).header("Cache-Control", "no-store").build()
        try {
            client.newCall(request).execute().use { response ->
                if (response.code in setOf(403, 404, 410)) return@withContext null
                if (!response.isSuccessful) throw AuthFailure(response.code, "HTTP_${response.code}", "Support image failed")
                val source = response.body?.source() ?: throw invalid()
                // One byte past the expected size is enough to tell that the body is too long.
                source.request(image.byteSize + 1)
                if (source.buffer.size != image.byteSize) throw invalid()
                source.buffer.readByteArray()
            }
        } catch (cause: IOException) {
            throw AuthFailure(0, "NETWORK", cause.message.orEmpty())
        }
    }

    private fun invalid() = AuthFailure(0, "INVALID_RESPONSE", "Support image has the wrong size")
}
