/*
 * Runs write-permission prompts one at a time and hands each prompt to a UI through a `StateFlow`.
 * `await` runs on the main dispatcher under a mutex. It returns true at once when no permission is
 * needed or it is already granted. Otherwise it publishes a `PhotoPermissionRequest` and suspends
 * until `answer` completes it or `cancel` cancels it. The UI watches `request` and replies with
 * the same request object, so a reply to an older request is ignored.
 */
package vip.artpanda.android.works

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class PhotoWritePermission(
    private val requiresPermission: () -> Boolean,
    private val granted: () -> Boolean,
    private val currentOwner: () -> ProjectOwner?,
    private val main: CoroutineDispatcher = Dispatchers.Main.immediate,
) {
    private val mutex = Mutex()
    private val mutable = MutableStateFlow<PhotoPermissionRequest?>(null)
    val request: StateFlow<PhotoPermissionRequest?> = mutable.asStateFlow()
    private var reply: CompletableDeferred<Boolean>? = null

    suspend fun await(owner: ProjectOwner): Boolean = withContext(main) {
        mutex.withLock {
            currentCoroutineContext().ensureActive()
            // A caller whose owner is no longer current is cancelled instead of prompted.
            if (currentOwner() != owner) throw CancellationException("Photo permission owner changed")
            if (!requiresPermission() || granted()) return@withLock true
            val pending = PhotoPermissionRequest(owner)
            val result = CompletableDeferred<Boolean>()
            reply = result
            mutable.value = pending
            try {
                // The owner is checked again after the reply, so if the owner changed while the
                // prompt was open, the result is false.
                result.await() && currentOwner() == owner
            } finally {
                // State is cleared only if it still belongs to this call, because `cancel` may
                // already have cleared it.
                if (mutable.value == pending) {
                    mutable.value = null
                    reply = null
                }
            }
        }
    }

    fun answer(ticket: PhotoPermissionRequest, allowed: Boolean) {
        if (mutable.value != ticket) return
        // A denial or a changed owner completes with false; a second completion has no effect.
        reply?.complete(allowed && currentOwner() == ticket.owner)
    }

    fun cancel(owner: ProjectOwner) {
        val pending = mutable.value
        if (pending?.owner != owner) return
        val result = reply
        mutable.value = null
        reply = null
        // Cancelling the deferred makes the waiting `await` throw `CancellationException`.
        result?.cancel()
    }

    companion object {
        fun system(
            context: Context,
            currentOwner: () -> ProjectOwner?,
        ): PhotoWritePermission = PhotoWritePermission(
            requiresPermission = { Build.VERSION.SDK_INT < Build.VERSION_CODES.Q },
            granted = {
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                ) == PackageManager.PERMISSION_GRANTED
            },
            currentOwner = currentOwner,
        )
    }
}
