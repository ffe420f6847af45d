/*
 * Uploads a firmware package to a device over the LAN by HTTP POST and checks the device's reply.
 * upload first requires the device to be online with a valid address, then hands off to
 * uploadVerified. uploadVerified checks the package size and builds a client for this one call
 * from the shared base, using the caller's socket factory for the address and a DNS that returns
 * only that address. It posts a multipart body that reports progress, and passes the length-capped
 * reply to acknowledge. Pooled connections are evicted after every attempt.
 */
package vip.artpanda.android.firmware

import java.io.IOException
import java.net.InetAddress
import java.net.Proxy
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import okhttp3.Authenticator
import okhttp3.ConnectionPool
import okhttp3.CookieJar
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import vip.artpanda.android.projector.ProjectorLanAddress

internal class FirmwareLanUpload(
  private val socketFactoryFor: (String) -> SocketFactory,
) {
  /**
   * Shared settings with no proxy, redirects, retries, cookies, cache or authentication, so each
   * call makes a single direct request to the device; per-call clients are derived from it.
   */
  private val base = OkHttpClient.Builder()
    .proxy(Proxy.NO_PROXY)
    .followRedirects(false)
    .followSslRedirects(false)
    .retryOnConnectionFailure(false)
    .cookieJar(CookieJar.NO_COOKIES)
    .cache(null)
    .authenticator(Authenticator.NONE)
    .proxyAuthenticator(Authenticator.NONE)
    .connectTimeout(120, TimeUnit.SECONDS)
    .readTimeout(120, TimeUnit.SECONDS)
    .writeTimeout(120, TimeUnit.SECONDS)
    .callTimeout(125, TimeUnit.SECONDS)
    .build()

  suspend fun upload(bytes: ByteArray, device: FirmwareDevice, progress: (Double) -> Unit) {
    coroutineContext.ensureActive()
    val address = device.ipAddress
    if (!ProjectorLanAddress.valid(address) || !device.networkOnline) {
      throw FirmwareUpgradeException(FirmwareUpgradeFailure.DEVICE_CHANGED)
    }
    uploadVerified(bytes, address, progress)
  }

  internal suspend fun uploadVerified(bytes: ByteArray, address: String, progress: (Double) -> Unit) {
    coroutineContext.ensureActive()
    if (!ProjectorLanAddress.valid(address)) {
      throw FirmwareUpgradeException(FirmwareUpgradeFailure.DEVICE_CHANGED)
    }
    // The range is half-open: 1088 bytes passes, while 0x0100_0001 bytes fails with SIZE.
    if (bytes.size !in MIN_PACKAGE_BYTES..<MAX_PACKAGE_BYTES) {
      throw FirmwarePackageException(FirmwarePackageFailure.SIZE)
    }
    // Each call gets its own socket factory for this address and a pool that keeps no idle
    // connections.
    val client = base.newBuilder()
      .socketFactory(socketFactoryFor(address))
      .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
      .dns(object : Dns {
        // Resolve only the verified target address, without any DNS lookup.
        override fun lookup(hostname: String): List<InetAddress> {
          // Any hostname other than the validated address fails the call with an IOException.
          if (hostname != address) throw IOException("Unexpected firmware target")
          return listOf(
            InetAddress.getByAddress(ProjectorLanAddress.octets(address)!!.map(Int::toByte).toByteArray()),
          )
        }
      })
      .build()
    // A random UUID with the dashes removed makes it unlikely that the boundary text also appears
    // inside the firmware bytes.
    val boundary = "ArtpandaFirmware${UUID.randomUUID().toString().replace("-", "")}"
    val body = FirmwareUploadBody(bytes, boundary, progress)
    val request = Request.Builder()
      .url("http://$address/$FIRMWARE_UPLOAD_SUBMIT_PATH")
      .header("Origin", "http://$address")
      .header("Referer", "http://$address/")
      .header("Cache-Control", "no-cache, no-store")
      .header("Connection", "close")
      .post(body)
      .build()
    try {
      // A non-success status becomes INVALID_REPLY. Otherwise the body is read up to
      // MAX_ACK_BYTES, and the lambda gives the failure to report before acknowledge judges it.
      client.newCall(request).firmwareResponse { response ->
        if (!response.isSuccessful) {
          throw FirmwareUpgradeException(FirmwareUpgradeFailure.INVALID_REPLY)
        }
        acknowledge(
          response.firmwareBytes(MAX_ACK_BYTES) {
            FirmwareUpgradeException(FirmwareUpgradeFailure.INVALID_REPLY)
          },
        )
      }
    } finally {
      // Pooled sockets must not outlive success, failure, or caller
      // cancellation.
      client.connectionPool.evictAll()
    }
  }

  companion object {
    // Accepted package sizes: at least 1088 bytes, at most 16 MiB.
    private const val MIN_PACKAGE_BYTES = 0x440
    private const val MAX_PACKAGE_BYTES = 0x0100_0001
    private const val MAX_ACK_BYTES = 64 * 1024
    private const val FIRMWARE_UPLOAD_SUBMIT_PATH = "upload_submit"

    fun acknowledge(bytes: ByteArray) {
      // An empty reply counts as accepted. A JSON reply must be an object,
      // and when it carries a "code" that code must be zero.
      fun invalid(): Nothing =
        throw FirmwareUpgradeException(FirmwareUpgradeFailure.INVALID_REPLY)

      if (bytes.isEmpty()) return
      val json = runCatching {
        FirmwarePolicy.json.parseToJsonElement(
          bytes.toString(Charsets.UTF_8),
        ) as? JsonObject
      }.getOrNull() ?: invalid()
      // An object without "code", such as {}, is also accepted.
      if (!json.containsKey("code")) return
      val code = json["code"] as? JsonPrimitive ?: invalid()
      // Worked cases: "0" and false and 0.0 are accepted; "1", true and 1.5 (truncated to 1) give
      // REJECTED; "abc" and "1.5" as strings give INVALID_REPLY.
      val value = if (code.isString) code.content.toLongOrNull()
      else when (code.booleanOrNull) {
        true -> 1L
        false -> 0L
        null -> code.content.toBigDecimalOrNull()?.toLong()
      } ?: invalid()
      if (value != 0L) throw FirmwareUpgradeException(FirmwareUpgradeFailure.REJECTED)
    }
  }
}
