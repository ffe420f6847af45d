package vip.artpanda.android.firmware

import android.net.Network
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.Buffer

/**
 * HTTPS reads from the firmware origin: manifests below FirmwarePolicy.ORIGIN and the package a
 * release names. A download is refused unless its address passes FirmwarePolicy.packageAddress, and
 * its bytes must match the release's size and SHA-256.
 */
class FirmwareHttpTransfer(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build(),
) : FirmwareManifestTransport {
    override suspend fun read(relativePath: String): FirmwareManifestResponse {
        val request = Request.Builder()
            .url(FirmwarePolicy.ORIGIN + relativePath)
            .header("Cache-Control", "no-cache")
            .build()
        return client.newCall(request).firmwareResponse { response ->
            // The final URL, after any redirect, is what FirmwareUpdateService checks.
            FirmwareManifestResponse(
                response.code,
                response.request.url.toString(),
                response.firmwareBytes(FirmwarePolicy.MAX_MANIFEST_BYTES) {
                    FirmwareException(FirmwareError.INVALID_MANIFEST)
                },
            )
        }
    }

    suspend fun download(release: FirmwareRelease, progress: (Double) -> Unit): ByteArray {
        val info = release.packageInfo
        if (!FirmwarePolicy.packageAddress(info.url)) throw FirmwareException(FirmwareError.INVALID_MANIFEST)
        if (info.size !in 1..FirmwarePolicy.MAX_PACKAGE_BYTES) {
            throw FirmwarePackageException(FirmwarePackageFailure.SIZE)
        }
        val request = Request.Builder().url(info.url).build()
        val bytes = client.newCall(request).firmwareResponse { response ->
            if (!FirmwarePolicy.packageAddress(response.request.url.toString())) {
                throw FirmwareException(FirmwareError.INVALID_MANIFEST)
            }
            if (!response.isSuccessful) throw FirmwareException(FirmwareError.SERVICE, response.code)
            val source = response.body?.source() ?: throw FirmwarePackageException(FirmwarePackageFailure.SIZE)
            val buffer = Buffer()
            while (source.read(buffer, 8_192) != -1L) {
                if (buffer.size > info.size) throw FirmwarePackageException(FirmwarePackageFailure.SIZE)
                progress(buffer.size.toDouble() / info.size)
            }
            buffer.readByteArray()
        }
        if (bytes.size != info.size) throw FirmwarePackageException(FirmwarePackageFailure.SIZE)
        if (!FirmwarePackageValidator.digest(bytes).equals(info.sha256, ignoreCase = true)) {
            throw FirmwarePackageException(FirmwarePackageFailure.CHECKSUM)
        }
        return bytes
    }

    /** The same reads bound to [network]: its sockets and its DNS. */
    fun onNetwork(network: Network): FirmwareHttpTransfer = FirmwareHttpTransfer(
        client.newBuilder()
            .socketFactory(network.socketFactory)
            .dns(object : Dns {
                override fun lookup(hostname: String): List<InetAddress> = network.getAllByName(hostname).toList()
            })
            .build(),
    )
}

/**
 * Runs the call as a suspending operation: cancelling the caller cancels the call, and the response
 * is closed once [block] has read it.
 */
internal suspend fun <T> Call.firmwareResponse(block: (Response) -> T): T =
    suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { cancel() }
        enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                continuation.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                continuation.resumeWith(runCatching { response.use(block) })
            }
        })
    }

/** The body, at most [max] bytes; a longer body throws what [failure] makes. */
internal fun Response.firmwareBytes(max: Int, failure: () -> Exception): ByteArray {
    val source = body?.source() ?: return ByteArray(0)
    if (source.request(max + 1L)) throw failure()
    return source.readByteArray()
}
