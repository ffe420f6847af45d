/*
 * Turns free-text support questions into turns tagged with a topic by keyword matching, and keeps
 * histories bounded. question trims and truncates the text, normalizes it and picks a topic.
 * append and restore both cap history at MAX_TURNS and keep the newest turns; restore rebuilds
 * turns from a flat list alternating question text and topic name.
 */
package vip.artpanda.android.support

object SupportKnowledge {
    const val MAX_TURNS = 20
    const val MAX_QUESTION = 500

    fun question(value: String): SupportTurn? {
        val trimmed = limit(value.trim(), MAX_QUESTION).ifBlank { return null }
        val normalized = trimmed.lowercase()
            .replace(Regex("[\\s\u2010\u2011\u2013\u2014_-]+"), "")
        // Lists are tried in order, so "wifi connect" becomes WIFI, not CONNECTION.
        val topic = when {
            listOf("开机", "開機", "关机", "關機", "电源", "電源", "power", "turnon", "turnoff", "standby")
                .any { it in normalized } -> SupportTopic.POWER
            listOf("wifi", "无线", "無線", "网络", "網路", "網絡", "路由", "联网", "聯網", "ssid", "network", "router")
                .any { it in normalized } -> SupportTopic.WIFI
            listOf("蓝牙", "藍牙", "连接", "連接", "搜索", "搜尋", "找不到", "bluetooth", "pair", "connect", "discover")
                .any { it in normalized } -> SupportTopic.CONNECTION
            listOf("作品", "投图", "投圖", "投影", "图片", "圖片", "照片", "相册", "相簿", "相冊", "project", "image", "photo", "artwork")
                .any { it in normalized } -> SupportTopic.PROJECTION
            else -> null
        }
        // The turn keeps the trimmed text's original case; topic is null when no keyword matches.
        return SupportTurn(trimmed, topic)
    }

    fun append(history: List<SupportTurn>, turn: SupportTurn): List<SupportTurn> {
        // With 20 turns already held, adding one drops the oldest.
        return (history + turn).takeLast(MAX_TURNS)
    }

    fun limit(value: String, max: Int): String {
        if (value.length <= max) return value
        // Avoid cutting a surrogate pair in half.
        val end = if (
            max > 0 &&
            value[max - 1].isHighSurrogate() &&
            value[max].isLowSurrogate()
        ) max - 1 else max
        return value.take(end)
    }

    fun restore(values: List<String>): List<SupportTurn> {
        // A trailing unpaired value or a blank question drops the entry, while an unknown topic
        // name keeps the turn with a null topic.
        return values.chunked(2).mapNotNull { pair ->
            if (pair.size != 2) return@mapNotNull null
            val question = limit(pair[0], MAX_QUESTION).takeIf(String::isNotBlank) ?: return@mapNotNull null
            val topic = SupportTopic.entries.firstOrNull { it.name == pair[1] }
            SupportTurn(question, topic)
        }.takeLast(MAX_TURNS)
    }
}
