/*
 * Gathers what the reading screens need at run time: the bundled book list, lesson files, verse
 * text per version, headings, paragraph starts and audio timings, plus the chosen versions and
 * mode kept in SharedPreferences. Construction loads books and lessons at once. Verse files,
 * headings, paragraphs and timings are parsed on first use and cached in fields until reload
 * clears them and runs load again. Verse lookups go through BibleCatalog: online versions go to
 * OnlineBible, and the rest read their bundle directory. Chinese references in lesson text are
 * matched by a regex and resolved to books by name or abbreviation, carrying the last book
 * forward.
 */
package app.elvarix.chadao

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlin.math.min

import kotlinx.serialization.decodeFromString

/** 整合运行时所有数据来源：Bundle 资源（经文+课程+标题）、在线经文、安装版本/模式、以及章内导航。 */
class Store(private val ctx: Context, private val content: Content) {
    /**
     * Declared before the version state because restore reads catalog.installed while those
     * properties initialize, which happens in declaration order.
     */
    val catalog = BibleCatalog(content)
    val online  = OnlineBible(catalog)
    private val prefs: SharedPreferences by lazy { ctx.getSharedPreferences("chadao", Context.MODE_PRIVATE) }

    // MARK: 版本 / 模式（持久化）
    var primaryID by mutableStateOf(restore("bible.primary", BibleCatalog.DEFAULT_PRIMARY))
    var parallelID by mutableStateOf(restore("bible.parallel", BibleCatalog.DEFAULT_PARALLEL))
    /**
     * A missing key defaults to "zh", and a stored name that is no BibleMode constant makes
     * valueOf throw, which runCatching turns into zh.
     */
    private var modeState by mutableStateOf(
        runCatching { BibleMode.valueOf(prefs.getString("bibleMode", null) ?: "zh") }.getOrDefault(BibleMode.zh))
    /**
     * The setter updates Compose state first, then writes the name with apply, so the disk write
     * happens asynchronously.
     */
    var bibleMode: BibleMode
        get() = modeState
        set(v) { modeState = v; prefs.edit().putString("bibleMode", v.name).apply() }

    // MARK: 资源加载（惰性、缓存）
    private val texts = HashMap<String, HashMap<String, List<List<String>>>>()   // versionPath → bookID → chapters
    /**
     * Null means not yet parsed; a failed parse is cached as an empty map and is not retried until
     * reload.
     */
    private var headingCache: Map<String, Map<String, List<Heading>>>? = null
    private var paragraphCache: Map<String, Map<String, List<ParaStart>>>? = null
    private var timingCache: Map<String, List<Double>>? = null
    /**
     * Keys are "book#chapter", where book is the lesson's passage.book, a book name that lessons()
     * and hasStudy() match against BookInfo.name.
     */
    private val lessonsByChapter = HashMap<String, MutableList<Lesson>>()
    private val lessonsById = HashMap<String, Lesson>()
    var books by mutableStateOf<List<BookInfo>>(emptyList()); private set

    /**
     * Runs after the property initializers above, so the maps exist when load fills them.
     */
    init { load() }

    private fun load() {
        // A missing or malformed books file leaves an empty list, so book(), chapter navigation
        // and bookFor all find nothing.
        books = runCatching { json.decodeFromString<BooksFile>(asset("cuv/_books.json")).books }.getOrDefault(emptyList())
        for (rel in content.list("lessons")) {
            runCatching {
                val lesson = json.decodeFromString<Lesson>(asset(rel))
                lessonsById[lesson.id] = lesson
                // 一课可能跨章：挂到每个被覆盖的 (book, chapter) 上
                val from = lesson.passage.start.chapter; val to = lesson.passage.end.chapter
                // maxOf keeps a reversed span to its start chapter; a lesson from chapter 3 to 5
                // is added under book#3, book#4 and book#5.
                for (ch in from..maxOf(from, to)) lessonsByChapter.getOrPut("${lesson.passage.book}#$ch") { mutableListOf() }.add(lesson)
            }.onFailure { Log.w("ChaDao", tr("课程解析失败 {0}: {1}", rel, it)) }
        }
    }

    /**
     * Versions are revalidated so stored IDs no longer in catalog.installed fall back to the
     * defaults; nulling the caches forces the next getters to reparse.
     */
    fun reload() { texts.clear(); revalidateVersions(); lessonsByChapter.clear(); lessonsById.clear(); headingCache = null; paragraphCache = null; timingCache = null; load() }

    /**
     * A missing file is read as empty text, which the decoders reject, so each caller's
     * runCatching falls back to its empty default.
     */
    private fun asset(path: String): String = content.read(path).orEmpty()

    // MARK: 版本
    private fun restore(key: String, fallback: String): String {
        val s = prefs.getString(key, fallback) ?: fallback
        // Only the stored ID is checked against the installed list; the fallback is returned as
        // given.
        return if (catalog.installed.any { it.id == s }) s else fallback
    }
    fun revalidateVersions() { primaryID = restore("bible.primary", BibleCatalog.DEFAULT_PRIMARY); parallelID = restore("bible.parallel", BibleCatalog.DEFAULT_PARALLEL) }
    /**
     * Setting primaryID or parallelID does not persist them; this must be called for the choice to
     * survive a restart.
     */
    fun persistVersions() { prefs.edit().putString("bible.primary", primaryID).putString("bible.parallel", parallelID).apply() }

    /** 按版本取章节经文；版本未知或在线获取失败时返回空。 */
    fun verses(book: BookInfo, chapter: Int): List<String> = verses(book, chapter, primaryID)
    fun parallelVerses(book: BookInfo, chapter: Int): List<String> = verses(book, chapter, parallelID)
    /**
     * Returns an empty list for an unknown version. For an online version it also returns an empty
     * list when OnlineBible gives null.
     */
    fun verses(book: BookInfo, chapter: Int, version: String): List<String> {
        val v = catalog.find(version) ?: return emptyList()
        if (v.online) {
            // 在线：以本地 cuv 该章的节数作为期望节数
            val expected = localVerses(book, chapter, "cuv").size
            // The local cuv chapter length is passed as the expected verse count.
            return online.verses(version, book.id, chapter, expected) ?: emptyList()
        }
        // A local version with no path reads the cuv directory.
        return localVerses(book, chapter, v.path ?: "cuv")
    }
    /** path 为版本目录（如 "cuv"）；解析 Bundle 内对应目录的书 JSON（缓存）。 */
    private fun localVerses(book: BookInfo, chapter: Int, path: String): List<String> {
        val byBook = texts.getOrPut(path) { HashMap() }
        // Per version path and book, the parsed chapters are cached; a failed parse is cached as
        // an empty list and not retried until reload.
        val chapters = byBook.getOrPut(book.id) {
            runCatching { json.decodeFromString<BookText>(asset("$path/${book.id}.json")).chapters }.getOrDefault(emptyList())
        }
        // Chapters are 1-based: chapter 1 reads index 0, and chapter 0 or one past the end gives
        // an empty list.
        return if (chapter - 1 in chapters.indices) chapters[chapter - 1] else emptyList()
    }

    private fun getHeadingFile(): Map<String, Map<String, List<Heading>>> = headingCache ?: (runCatching {
        json.decodeFromString<Map<String, Map<String, List<Heading>>>>(asset("headings.json"))
    }.getOrDefault(emptyMap())).also { headingCache = it }

    private fun getParagraphFile(): Map<String, Map<String, List<ParaStart>>> = paragraphCache ?: (runCatching {
        json.decodeFromString<Map<String, Map<String, List<ParaStart>>>>(asset("paragraphs.json"))
    }.getOrDefault(emptyMap())).also { paragraphCache = it }

    /** 录音时间表：timings.json 中的键 → 秒数列表（缓存）。 */
    fun getTimings(): Map<String, List<Double>> = timingCache ?: (runCatching {
        json.decodeFromString<Map<String, List<Double>>>(asset("timings.json"))
    }.getOrDefault(emptyMap())).also { timingCache = it }

    // MARK: 标题 / 章内标签
    /** 该章的节级标题：v → Heading。优先用课程 structure，再用标题表兜底。 */
    fun headings(book: BookInfo, chapter: Int): Map<Int, Heading> {
        // Takes the first covering lesson with a non-empty structure; segments without verseRange
        // are dropped, each heading is keyed by its range's first verse with an empty second
        // field, and on duplicate keys toMap keeps the later one.
        val fromCourse = lessons(book, chapter).firstOrNull { !it.structure.isNullOrEmpty() }?.structure
            ?.mapNotNull { seg -> seg.verseRange?.let { it.first to Heading(seg.label, "") } }?.toMap()
        if (!fromCourse.isNullOrEmpty()) return fromCourse
        // The heading table is keyed by book id, then by chapter as a string; a heading with no v
        // lands on verse 1.
        return getHeadingFile()[book.id]?.get(chapter.toString())?.associateBy { it.v ?: 1 } ?: emptyMap()
    }
    /** 该章段落起始节号列表。 */
    fun paragraphStarts(book: BookInfo, chapter: Int): List<ParaStart> =
        getParagraphFile()[book.id]?.get(chapter.toString()) ?: emptyList()
    /** 覆盖该章的课程列表。 */
    fun lessons(book: BookInfo, chapter: Int): List<Lesson> = lessonsByChapter["${book.name}#$chapter"] ?: emptyList()
    fun lesson(id: String): Lesson? = lessonsById[id]
    /** 某书已收录的课程数。 */
    fun lessonCount(bookName: String): Int = lessonsById.values.count { it.passage.book == bookName }
    /** 该书是否已有课程资料。 */
    fun hasStudy(book: BookInfo): Boolean = (1..book.chapters).any { lessonsByChapter["${book.name}#$it"] != null }
    /**
     * Linear scan of books by id; null when the id is unknown or books failed to load.
     */
    fun book(id: String): BookInfo? = books.firstOrNull { it.id == id }

    /** 书内下一章；末章 → 下一卷首章；末书末章 → null。 */
    fun nextChapter(book: BookInfo, chapter: Int): Pair<BookInfo, Int>? {
        // For example, chapter 50 of a 50-chapter book moves to the next book's chapter 1; a book
        // not in books gives index -1 and so null.
        if (chapter < book.chapters) return book to chapter + 1
        val i = books.indexOfFirst { it.id == book.id }
        return if (i >= 0 && i + 1 < books.size) books[i + 1] to 1 else null
    }
    /** 书内上一章；首章 → 上一卷末章；首书首章 → null。 */
    fun prevChapter(book: BookInfo, chapter: Int): Pair<BookInfo, Int>? {
        if (chapter > 1) return book to chapter - 1
        val i = books.indexOfFirst { it.id == book.id }
        // i > 0 also rejects a book missing from books (index -1).
        return if (i > 0) books[i - 1].let { it to it.chapters } else null
    }

    /** 单节原文。 */
    fun verseText(k: VerseKey): String = book(k.book)?.let { verses(it, k.chapter).getOrNull(k.verse - 1) }.orEmpty()

    // MARK: 中文引用定位
    companion object {
        // Short Chinese book names mapped to book ids that book() resolves; bookFor tries these
        // after full names.
        val abbr = mapOf(
            "创" to "GEN","出" to "EXO","利" to "LEV","民" to "NUM","申" to "DEU",
            "书" to "JOS","士" to "JDG","得" to "RUT","撒上" to "1SA","撒下" to "2SA",
            "王上" to "1KI","王下" to "2KI","代上" to "1CH","代下" to "2CH",
            "拉" to "EZR","尼" to "NEH","斯" to "EST","伯" to "JOB","诗" to "PSA",
            "箴" to "PRO","传" to "ECC","歌" to "SNG","赛" to "ISA","耶" to "JER",
            "哀" to "LAM","结" to "EZK","但" to "DAN","何" to "HOS","珥" to "JOL",
            "摩" to "AMO","俄" to "OBA","拿" to "JON","弥" to "MIC","鸿" to "NAM",
            "哈" to "HAB","番" to "ZEP","该" to "HAG","亚" to "ZEC","玛" to "MAL",
            "太" to "MAT","可" to "MRK","路" to "LUK","约" to "JHN","徒" to "ACT",
            "罗" to "ROM","林前" to "1CO","林后" to "2CO","加" to "GAL","弗" to "EPH",
            "腓" to "PHP","西" to "COL","帖前" to "1TH","帖后" to "2TH","提前" to "1TI",
            "提后" to "2TI","多" to "TIT","门" to "PHM","来" to "HEB","雅" to "JAS",
            "彼前" to "1PE","彼后" to "2PE","约壹" to "1JN","约一" to "1JN","约贰" to "2JN","约二" to "2JN",
            "约叁" to "3JN","约三" to "3JN","犹" to "JUD","启" to "REV",
        )
        // 可含节范围：「约3:16」「来4:12-13」「罗5:12–15」「诗1:1」
        private val re = Regex("""(\p{IsHan}*)\s*(\d+):(\d+)(?:[-–](\d+))?""")
    }

    /**
     * A reference without a book name reuses the last one seen, so "约3:16；5:24" gives two JHN
     * references.
     */
    fun parseRefs(text: String?, defaultBook: BookInfo): List<CiteRef> {
        if (text == null) return emptyList()
        var current = defaultBook; val out = mutableListOf<CiteRef>()
        for (m in re.findAll(text)) {
            val han = m.groupValues[1]
            // Unrecognized Han text keeps the previous book rather than dropping the reference.
            if (han.isNotEmpty()) bookFor(han)?.let { current = it }
            val c = m.groupValues[2].toInt(); val s = m.groupValues[3].toInt()
            // Only the chapter is range-checked; verse numbers pass through unchecked.
            if (c !in 1..current.chapters) continue
            val endVerse = m.groupValues[4].toIntOrNull() ?: s
            // A reversed range such as 12-5 is reduced to the start verse, giving [12].
            val verses = if (s <= endVerse) (s..endVerse).toList() else listOf(s)
            out.add(CiteRef(current, c, verses))
        }
        return out
    }

    /** 某题的 textualBasis 在指定章内指向的节（未写书名时按当卷解析）。 */
    fun cites(q: Question, book: BookInfo, chapter: Int): Set<Int> =
        parseRefs(q.textualBasis, book).filter { it.book == book && it.chapter == chapter }
            .flatMap { it.verses }.toSet()

    private fun bookFor(han: String): BookInfo? {
        // Tries the longest suffix first, at most 8 characters, so "约壹" resolves to 1JN before "约"
        // gives JHN, and "参看林前" reaches "林前" for 1CO.
        for (len in min(han.length, 8) downTo 1) {
            val suffix = han.takeLast(len)
            // At each length a full book name wins over an abbreviation.
            books.firstOrNull { it.name == suffix }?.let { return it }
            abbr[suffix]?.let { book(it) }?.let { return it }
        }
        return null
    }
}
