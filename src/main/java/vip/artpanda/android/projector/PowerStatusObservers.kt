package vip.artpanda.android.projector

// Registry of power-status observers, keyed by id. Polling continues for a
// context while any registered observer for that context asked to keep
// polling until the device is running.
internal class PowerStatusObservers {
    private val observers = mutableMapOf<String, Pair<PowerContext, Boolean>>()

    val empty: Boolean get() = observers.isEmpty()

    fun register(id: String, context: PowerContext, untilRunning: Boolean) {
        // Registering an existing id replaces its context and flag rather than adding a second
        // entry.
        observers[id] = context to untilRunning
    }

    fun remove(id: String): Boolean = observers.remove(id) != null

    fun clear() {
        observers.clear()
    }

    /**
     * Observers registered with untilRunning false never keep polling alive by themselves.
     */
    fun shouldPoll(context: PowerContext): Boolean =
        observers.values.any { (observerContext, untilRunning) ->
            observerContext == context && untilRunning
        }
}
