/*
 * Parses "WIFI:" QR payloads into an SSID, an optional passphrase and an open flag, and also
 * checks plain-http control addresses. parse splits the text after the prefix on unescaped
 * semicolons and builds a key map, then checks the SSID, type and passphrase through
 * HotspotPolicy. controlAddress accepts only a bare http host that ProjectorLanAddress validates.
 * Both functions return null instead of throwing on bad input.
 */
package vip.artpanda.android.projector

import java.net.URI

/// Parses the user's own Wi-Fi credential.
class HotspotQrCode(
    val ssid: String,
    val passphrase: String?,
    val isOpen: Boolean,
) {
    /**
     * The SSID and passphrase are left out, so logging the object shows neither.
     */
    override fun toString(): String = "HotspotQrCode(isOpen=$isOpen)"

    companion object {
        fun parse(raw: String): HotspotQrCode? {
            // Input is capped at 4096 UTF-8 bytes before any scanning, and the prefix check means
            // drop(5) below removes exactly "WIFI:".
            if (raw.toByteArray(Charsets.UTF_8).size > 4096 || !raw.startsWith("WIFI:")) return null
            val fields = buildList {
                val current = StringBuilder()
                var escaped = false
                raw.drop(5).forEach { character ->
                    if (escaped) {
                        current.append(character)
                        escaped = false
                    } else if (character == '\\') {
                        escaped = true
                    } else if (character == ';') {
                        add(current.toString())
                        current.setLength(0)
                    } else {
                        current.append(character)
                    }
                }
                // A trailing lone backslash has nothing to escape, so the whole payload is
                // rejected.
                if (escaped) return null
                // Keeps a last field that has no closing semicolon.
                if (current.isNotEmpty()) add(current.toString())
            }

            val values = linkedMapOf<String, String>()
            for (field in fields) {
                if (field.isEmpty()) continue
                val split = field.indexOf(':')
                // A field without a colon, or one that repeats a key, rejects the payload. The
                // value keeps any later colons, so "P:a:b" gives "a:b".
                if (split < 0 || field.substring(0, split) in values) return null
                values[field.substring(0, split)] = field.substring(split + 1)
            }
            val ssid = values["S"] ?: return null
            if (!HotspotPolicy.acceptsSsid(ssid)) return null
            val type = values["T"]?.uppercase() ?: return null
            if (type !in setOf("WPA", "WPA2", "WPA2PSK", "WPA2PSK_AES", "NOPASS", "OPEN")) return null
            // The type is matched case-insensitively. Only NOPASS and OPEN count as open, and an
            // open network's passphrase is dropped from the result.
            val isOpen = type in setOf("NOPASS", "OPEN")
            val passphrase = values["P"]
            if (!HotspotPolicy.acceptsPassphrase(passphrase ?: "", isOpen)) return null

            return HotspotQrCode(ssid, if (isOpen) null else passphrase, isOpen)
        }

        fun controlAddress(raw: String): String? {
            if (raw.toByteArray(Charsets.UTF_8).size > 512) return null
            // Any URI parse error becomes null through runCatching.
            return runCatching {
                val uri = URI(raw)
                if (
                    uri.scheme != "http" ||
                    uri.rawUserInfo != null ||
                    uri.port !in setOf(-1, 80) ||
                    uri.rawQuery != null ||
                    uri.rawFragment != null ||
                    uri.rawPath !in setOf("", "/")
                ) {
                    return null
                }
                uri.host?.takeIf(ProjectorLanAddress::valid)
            }.getOrNull()
        }
    }
}
