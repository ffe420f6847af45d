/*
 * Suspending call that returns the phone SSID reported by the given removal.
 */
package vip.artpanda.android.projector

internal class PhoneSsidEffect(
    private val removal: ProjectorWifiRemoval,
) {
    suspend operator fun invoke(): String = removal.phoneSsid()
}
