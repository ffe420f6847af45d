/*
 * Implements the artwork transport with OkHttp: a blocking GET on the IO dispatcher that asks for
 * images, with redirects not followed and a 45 s limit on the whole call. The body is copied into
 * memory in 16 KiB reads and the download stops as soon as it would pass 24 MiB.
 */
package vip.artpanda.android.projection

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Downloads generated artwork with a plain GET; the reply must be 2xx and at most 24 MiB. */
class GeneratedArtworkHttpClient(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .callTimeout(45, TimeUnit.SECONDS)
        .build(),
) : GeneratedArtworkTransport {
    override suspend fun download(address: String): ByteArray = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(address).header("Accept", "image/*").get().build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Artwork download failed: ${response.code}")
            val output = ByteArrayOutputStream()
            response.body?.byteStream()?.use { input ->
                val buffer = ByteArray(16_384)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // 25_165_824 is 24 × 1024 × 1024; the check runs before writing, so a body of
                    // exactly 24 MiB passes and one byte more throws.
                    if (output.size() + read > 25_165_824) throw IOException("Artwork too large")
                    output.write(buffer, 0, read)
                }
            }
            // When the response has no body, the output stays empty and an empty array is returned
            // rather than an error.
            output.toByteArray()
        }
    }
}
