/*
 * Messages are built only when a logger is set, and failures are swallowed.
 */
package vip.artpanda.android.projector

object PowerDiagnostics {
    @Volatile
    var logger: ((String) -> Unit)? = null

    fun record(message: () -> String) {
        val output = logger ?: return
        runCatching { output(message()) }
    }
}
