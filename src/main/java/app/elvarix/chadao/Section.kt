package app.elvarix.chadao

import kotlinx.serialization.Serializable

@Serializable
data class Section(val label: String, val verses: String, val summary: String? = null) {
    /** First and last verse number parsed from [verses] (e.g. "1-13"), or null if none is found. */
    val verseRange: IntRange?
        get() {
            // Chapter prefixes like "3:" are skipped: "3:1–4:2" gives 1..2; reversed "9-4" gives
            // 9..9.
            val m = Regex("""(?:\d+:)?(\d+)(?:[-–](?:\d+:)?(\d+))?""").find(verses) ?: return null
            val a = m.groupValues[1].toInt()
            val b = m.groupValues[2].toIntOrNull() ?: a
            return a..maxOf(a, b)
        }
}
