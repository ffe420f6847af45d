package vip.artpanda.android

import java.io.File
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Test helper: runs a Python stand-in (`python3 stubs/<name>/server.py --port 0 ...`) as a
 * subprocess. The port comes from its first stdout line ("port <n>"); later lines (emailed codes,
 * "tls <port> <certificate>", ...) wait in [lines] for [await]. The process stops on [close] or at
 * JVM exit.
 */
class StandIn(name: String, vararg args: String) : AutoCloseable {
    private val process = ProcessBuilder("python3", "stubs/$name/server.py", "--port", "0", *args)
        .redirectError(ProcessBuilder.Redirect.INHERIT)
        .start()
    private val stopper = Thread { process.destroy() }
    val lines = LinkedBlockingQueue<String>()
    val port: Int

    init {
        Runtime.getRuntime().addShutdownHook(stopper)
        val reader = process.inputStream.bufferedReader()
        Thread {
            reader.lineSequence().forEach(lines::add)
        }.apply { isDaemon = true }.start()
        port = await("port ", 30).substringAfter("port ").trim().toInt()
    }

    /** Base URL of the stand-in on this machine, e.g. `url("/api/v1/")`. */
    fun url(path: String = "/"): String = "http://127.0.0.1:$port$path"

    /** The next line starting with [prefix]; lines before it are dropped. */
    fun await(prefix: String, seconds: Long = 10): String {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (true) {
            val line = lines.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS)
                ?: error("stand-in printed no line starting with \"$prefix\" (running: ${process.isAlive})")
            if (line.startsWith(prefix)) return line
        }
    }

    /** Holds the stand-in still ([held]) or lets it go on: requests sent meanwhile wait, as on a slow network, and are answered late. */
    fun hold(held: Boolean) {
        ProcessBuilder("kill", if (held) "-STOP" else "-CONT", process.pid().toString()).start().waitFor()
    }

    override fun close() {
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
        runCatching { Runtime.getRuntime().removeShutdownHook(stopper) }
    }

    companion object {
        private val trusted = mutableListOf<File>()

        /**
         * Makes this JVM's default TLS trust (what OkHttp uses) accept the stand-ins' self-signed
         * certificates and nothing else: no test reaches a public host.
         */
        @Synchronized
        fun trust(certificate: File) {
            trusted += certificate
            val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
            val certificates = CertificateFactory.getInstance("X.509")
            trusted.forEachIndexed { index, file ->
                file.inputStream().use { store.setCertificateEntry("stand-in-$index", certificates.generateCertificate(it)) }
            }
            val file = File.createTempFile("stand-ins", ".p12").apply { deleteOnExit() }
            file.outputStream().use { store.store(it, "stand-ins".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "stand-ins")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        }
    }
}
