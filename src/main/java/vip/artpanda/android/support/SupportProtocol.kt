/*
 * Shared support chat rules: ordering of messages, accepted image MIME types mapped to file
 * extensions, page and byte limits, id and cursor checks, plus helpers that build a validated
 * submission or format a timestamp for display.
 */
package vip.artpanda.android.support

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import java.util.UUID

object SupportProtocol {
    private val byTime = compareBy<SupportMessage> { Instant.parse(it.sentAt) }

    /**
     * Sorts by parsed send time, then id, then non-staff before staff, so messages with equal
     * times still get a stable order.
     */
    val messageOrder: Comparator<SupportMessage> =
        byTime.thenBy { it.id }.thenBy { if (it.fromStaff) 1 else 0 }

    val IMAGE_FORMATS = mapOf(
        "image/jpeg" to "jpg",
        "image/png" to "png",
        "image/webp" to "webp"
    )

    const val PAGE_SIZE = 40
    const val MAX_UPLOAD_IMAGE_BYTES = 1_048_576
    const val MAX_IMAGE_BYTES = 8_388_608

    fun validId(id: String): Boolean =
        Regex("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}").matches(id)

    fun validCursor(value: String): Boolean =
        value.isNotBlank() && value.length <= 300 && value.all { !it.isISOControl() }

    /**
     * Multiplies as Long so 50000 × 50000 cannot overflow Int; the total is capped at 24 million
     * pixels.
     */
    fun validImageSize(width: Int, height: Int): Boolean =
        width > 0 && height > 0 && width.toLong() * height <= 24_000_000L

    fun submission(text: String): SupportSubmission =
        SupportSubmission(UUID.randomUUID().toString(), text.trim()).validate()

    fun localTime(
        value: String,
        locale: Locale = Locale.getDefault(),
        zone: ZoneId = ZoneId.systemDefault()
    ): String = DateTimeFormatter
        .ofLocalizedDateTime(FormatStyle.SHORT)
        .withLocale(locale)
        .withZone(zone)
        .format(Instant.parse(value))
}
