/*
 * Limits scan starts to four successful reserve calls within any sliding 30_000 span of now
 * values; rejected calls are not recorded.
 */
package vip.artpanda.android.projector

import kotlin.collections.ArrayDeque

internal class ScanStartBudget {
    private val starts = ArrayDeque<Long>()

    fun reserve(now: Long): Boolean {
        while (starts.isNotEmpty() && now - starts.first() >= 30_000L) starts.removeFirst()
        if (starts.size >= 4) return false
        starts.addLast(now)
        return true
    }
}
