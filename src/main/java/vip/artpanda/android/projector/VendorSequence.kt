/*
 * A wrapping counter: next returns 1 through 0xFFF0, then restarts at 1.
 */
package vip.artpanda.android.projector

class VendorSequence {
    private var value = 0
    fun next(): Int {
        value = if (value >= 0xFFF0) 1 else value + 1
        return value
    }
}
