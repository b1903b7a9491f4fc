package app.elvarix.chadao

import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Distilled view of a lesson for the shareable "pre-study question card".
 *
 * The card shows the small-group pre-study questions, not the teaching content.
 */
data class ShareData(
    val bookId: String,
    val bookName: String,
    val chapter: Int,
    val unit: String,          // 章 / 篇
    val title: String,         // lesson title
    val passageLabel: String,  // e.g. "诗篇 27:1–6" or "箴言 16:1–17:3"
    val readMinutes: Int,      // suggested pre-study reading time
    val segments: String,      // chunked reading plan, e.g. "1–3 / 4–6"; "" if unknown
    val questions: List<ShareQuestion>,
    val variant: ShareVariant = ShareVariant.Main,  // QR target
) {
    /** Share link for this chapter. */
    val qrUrl: String get() = "https://reader.example/read/${bookId.uppercase(Locale.ROOT)}/$chapter${variant.suffix}"

    /** File name for the saved card image. */
    val fileName: String get() = "查到-$bookName$chapter$unit-预备问题.png"

    /** Plain-text form of the questions, for the copy action. */
    fun plainText(): String = buildString {
        appendLine("查到 · 小组查经预备")
        appendLine("$bookName $chapter $unit｜$title")
        appendLine("聚会前请先通读 $passageLabel（约 $readMinutes 分钟），带着下面 ${questions.size} 个问题预备：")
        if (segments.isNotEmpty()) appendLine("分段读经建议：$segments")
        appendLine()
        questions.forEachIndexed { i, q ->
            val label = if (q.basis.isNotEmpty()) "${q.kind} · ${q.basis}" else q.kind
            appendLine("${i + 1}. [$label]")
            appendLine(q.text)
            appendLine()
        }
        appendLine("$bookName $chapter $unit 小组预备 · 共 ${questions.size} 题（无剧透版）")
        append("在线读经：$qrUrl")
    }

    companion object {
        private val kindLabel = mapOf(
            "观察" to "观察",
            "解释" to "解释",
            "神学综合" to "综合",
            "应用" to "应用",
        )

        /** Convert a–b separators inside numeric reference ranges to an en dash. */
        private fun dash(s: String): String =
            Regex("(\\d+)\\s*[-–—]\\s*(\\d+)").replace(s, "$1–$2")

        /** Turn <br> into newlines, strip other tags, trim. */
        private fun clean(s: String?): String =
            (s ?: "").replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
                .replace(Regex("<[^>]+>"), "")
                .trim()

        /**
         * Only the first lesson is used; with no lessons this returns null and no card is built.
         */
        fun from(book: BookInfo, chapter: Int, lessons: List<Lesson>): ShareData? {
            val lesson = lessons.firstOrNull() ?: return null
            // Psalms count in 篇 and every other book in 章; the id match ignores case.
            val unitLabel = if (book.id.equals("PSA", true)) "篇" else "章"

            val p = lesson.passage
            // A same-chapter span gives "27:1–6"; a cross-chapter span repeats the end chapter, as
            // "16:1–17:3".
            val range = if (p.start.chapter == p.end.chapter)
                "${p.start.chapter}:${p.start.verse}–${p.end.verse}"
            else
                "${p.start.chapter}:${p.start.verse}–${p.end.chapter}:${p.end.verse}"
            // Cross-chapter spans fall back to a count of 30 verses.
            val vCount = if (p.start.chapter == p.end.chapter)
                // max(1, …) keeps an inverted verse range from giving zero or negative verses.
                max(1, p.end.verse - p.start.verse + 1) else 30

            val questions = buildList {
                for (step in lesson.flow) {
                    // Steps whose kind is not in kindLabel, such as 朗读, contribute no questions.
                    val kind = kindLabel[step.kind] ?: continue
                    for (q in step.questions.orEmpty()) {
                        // Blank questions are dropped, so questions.size in plainText counts only
                        // the listed ones.
                        if (q.text.isBlank()) continue
                        add(ShareQuestion(
                            kind,
                            q.textualBasis?.let { dash(clean(it)) }.orEmpty(),
                            dash(clean(q.text)),
                        ))
                    }
                }
            }

            // readMinutes assumes about 8 verses a minute, clamped to 2–20. For example, 6 verses
            // gives 1, which is raised to 2, and the 30-verse fallback gives 4.
            return ShareData(
                bookId = book.id,
                bookName = book.name,
                chapter = chapter,
                unit = unitLabel,
                title = clean(lesson.title).ifEmpty { "${book.name} 第 $chapter $unitLabel" },
                passageLabel = "${book.name} $range",
                readMinutes = max(2, min(20, (vCount / 8f).roundToInt())),
                segments = segments(lesson),
                questions = questions,
            )
        }

        /**
         * Pre-study reading segments, e.g. "1–3 / 4–6".
         *
         * First tries the 朗读 step's reading mode (ranges separated by /);
         * otherwise falls back to the verses of the lesson's structure sections.
         */
        private fun segments(lesson: Lesson): String {
            for (step in lesson.flow) {
                if (step.kind == "朗读") {
                    val rm = clean(step.readingMode)
                    // Matches digit-led text after a colon that runs to the end; a parenthesis
                    // after it blocks the match.
                    val m = Regex("[：:]\\s*([0-9][^（(]*)$").find(rm)
                    if (m != null && '/' in m.groupValues[1]) {
                        val segs = m.groupValues[1].split('/').map { dash(it.trim()) }.filter { it.isNotEmpty() }
                        // A single range is not a plan, so at least two are required.
                        if (segs.size >= 2) return segs.joinToString(" / ")
                    }
                }
            }
            val secs = lesson.structure.orEmpty()
            // Fewer than two or more than six sections give no plan.
            if (secs.size in 2..6) {
                val vals = secs.mapNotNull { s ->
                    val v = s.verses.trim()
                    // Drops a leading chapter prefix, so "27:1-3" becomes "1–3".
                    if (v.isEmpty()) null else dash(v.replace(Regex("^\\d+:"), ""))
                }
                if (vals.size >= 2) return vals.joinToString(" / ")
            }
            // Empty means unknown, and plainText then omits the segments line.
            return ""
        }
    }
}
