package vip.artpanda.android

import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper (where the app's coroutines and callbacks run) until [done] or [seconds] pass.
 * [inStep] keeps its clock in step with the real one, where real requests race the app's time-outs;
 * [state] says what was awaited, for the time-out's message.
 */
fun runMainUntil(seconds: Long = 20, inStep: Boolean = false, state: () -> Any? = { "" }, done: () -> Boolean) {
    val deadline = System.nanoTime() + Duration.ofSeconds(seconds).toNanos()
    while (!done()) {
        check(System.nanoTime() < deadline) { "timed out waiting on the main looper ${state()}" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(if (inStep) 20 else 5)
    }
}

/** Runs [block] on the main dispatcher, turning the looper ([inStep] as above) until it ends; returns or throws its outcome. */
@OptIn(ExperimentalCoroutinesApi::class)
fun <T> onMain(inStep: Boolean = false, block: suspend () -> T): T {
    val result = CoroutineScope(Dispatchers.Main).async { block() }
    runMainUntil(inStep = inStep) { result.isCompleted }
    result.getCompletionExceptionOrNull()?.let { throw it }
    return result.getCompleted()
}
