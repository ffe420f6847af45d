/*
 * Supplies the current wall-clock time in milliseconds as a function.
 */
package vip.artpanda.android.firmware

private object WallClock : () -> Long {
    override fun invoke(): Long {
        return System.currentTimeMillis()
    }
}
