/*
 * Single-method check of image bytes against an item; callers can pass a lambda.
 */
package vip.artpanda.android.inspiration

fun interface InspirationImageValidator {
    fun valid(bytes: ByteArray, item: InspirationItem): Boolean
}
