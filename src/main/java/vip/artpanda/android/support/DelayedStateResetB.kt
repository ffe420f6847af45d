package vip.artpanda.android.support

import kotlinx.coroutines.delay

private class DelayedStateResetB(
    private val seconds: Long,
    private val controller: SupportController,
) {
    suspend operator fun invoke() {
        // delay takes milliseconds, so 3 seconds waits 3000.
        delay(seconds * 1000)
        if (controller.current()) {
            // Copies the state as it is after the delay, changing only rateLimited.
            controller.mutable.value = controller.state.value.copy(
                rateLimited = false,
            )
        }
    }
}
