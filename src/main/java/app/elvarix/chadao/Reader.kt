/*
 * Reader plays a chapter either from a recorded MP3 through MediaPlayer or as per-verse utterances
 * through the system TextToSpeech. The TTS path is used when the voice setting or mode rules out a
 * recording, the book has no known number, or preparing the player fails. start snapshots the
 * chapter into source and picks a path, and pause, resume and stop act on whichever engine human
 * marks. Both paths publish the current verse as Compose state and end in chapterFinished, which
 * stops, replays after GAP_MS, or raises pendingNext. quiet is the shared teardown before every
 * new session, and streamed clips are copied into an app cache that is pruned oldest-first.
 */
package app.elvarix.chadao

import android.content.Context
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Chapter dictation engine.
 * Prefers the hand-recorded Chinese audio; modes with no recording, and any
 * network/play failure, fall back to the on-device system TTS.
 */
class Reader(private val ctx: Context) {

    /**
     * Settings live in the "settings" preferences, and each setter below writes through
     * immediately.
     */
    private val prefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * Changing speed also pushes the new rate to whichever engine is active.
     */
    var speed: Float = prefs.getFloat("readSpeed", 1.0f)
        set(v) { field = v; prefs.edit().putFloat("readSpeed", v).apply(); applySpeed() }
    /**
     * A stored name that no longer matches an enum constant makes valueOf throw, so the default is
     * used instead.
     */
    var finish: ReadFinish = runCatching { ReadFinish.valueOf(prefs.getString("readFinish", null) ?: "stop") }.getOrDefault(ReadFinish.stop)
        set(v) { field = v; prefs.edit().putString("readFinish", v.name).apply() }
    var voice: ReadVoice = runCatching { ReadVoice.valueOf(prefs.getString("readVoice", null) ?: "human") }.getOrDefault(ReadVoice.human)
        set(v) { field = v; prefs.edit().putString("readVoice", v.name).apply() }

    /**
     * These are Compose state with private setters, so the UI observes them and only this class
     * changes them.
     */
    var playing by mutableStateOf(false); private set
    var paused by mutableStateOf(false); private set
    var verse by mutableStateOf<Int?>(null); private set
    var bookId by mutableStateOf<String?>(null); private set
    var chapter by mutableStateOf(0); private set
    /** true = playing hand-recorded audio; false = playing system TTS. */
    var human by mutableStateOf(false); private set
    /** Set when a finished chapter wants to move on to the next one. */
    var pendingNext by mutableStateOf(false)

    private var player: MediaPlayer? = null
    private var timings: List<Double> = emptyList()
    private var tts: TextToSpeech? = null
    /**
     * Each entry holds the verse number, the text to speak, and whether the text is English.
     */
    private var queue: List<Triple<Int, String, Boolean>> = emptyList()
    /**
     * Position in queue of the utterance being spoken; resume re-speaks from here.
     */
    private var index = 0
    private var gap: Job? = null
    private var ticker: Job? = null
    /**
     * Everything launched here runs on Main, so the engine state is only touched from the main
     * thread, including TTS callbacks that are re-posted here.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Keeps the chapter text so that loop replay and the TTS fallback can rebuild without the
     * Store.
     */
    private data class Source(val book: BookInfo, val chapter: Int, val zh: List<String>, val en: List<String>, val mode: BibleMode)
    private var source: Source? = null

    fun isReading(bookId: String, chapter: Int): Boolean = playing && this.bookId == bookId && this.chapter == chapter

    fun start(store: Store, book: BookInfo, chapter: Int, mode: BibleMode) {
        // Tearing down first stops an earlier player, ticker or gap job from acting on the new
        // session.
        quiet()
        source = Source(
            book, chapter, store.verses(book, chapter),
            if (mode.showsEn) store.parallelVerses(book, chapter) else emptyList(), mode
        )
        this.bookId = book.id; this.chapter = chapter
        playing = true; paused = false; verse = null
        // Timings are keyed like "GEN-1"; with none, recorded playback leaves verse null.
        timings = store.getTimings()["${book.id}-$chapter"] ?: emptyList()
        // English-only mode never uses the recording.
        val url = if (voice == ReadVoice.human && mode != BibleMode.en) humanUrl(book.id, chapter) else null
        human = url != null
        if (url != null) playHuman(url, "${book.id}-$chapter") else speakChapter()
    }

    fun toggle() { if (paused) resume() else pause() }
    fun pause() {
        if (!playing || paused) return
        // Cancelling the gap keeps a finished chapter from looping or advancing while paused.
        paused = true; gap?.cancel()
        // Stopping TTS drops the current utterance, so resume starts that verse over.
        if (human) runCatching { player?.pause() } else tts?.stop()
    }
    fun resume() {
        if (!playing || !paused) return
        paused = false
        // applySpeed runs after start because it only sets the rate on a player that is playing.
        if (human) { runCatching { player?.start() }; applySpeed() } else speakFrom(index)
    }
    fun stop() {
        playing = false; paused = false; human = false; verse = null; pendingNext = false
        source = null
        quiet()
    }

    /**
     * quiet resets engines and jobs but leaves playing, paused and human to the caller.
     */
    private fun quiet() {
        gap?.cancel(); gap = null; ticker?.cancel(); ticker = null
        // These calls can throw IllegalStateException when the player is in the wrong state, so
        // failures are ignored.
        runCatching { player?.stop() }
        runCatching { player?.release() }
        player = null
        tts?.stop(); queue = emptyList(); index = 0
    }

    // ── Human (hand-recorded) playback ────────────────────────────────────────
    private fun playHuman(url: String, key: String) {
        // Prefer the cached mp3 when present.
        val cached = cacheFile(key).takeIf { it.exists() }
        // The player is stored before preparing, so the identity check below can detect a session
        // replaced meanwhile.
        val p = MediaPlayer().also { player = it }
        scope.launch {
            val ok = withContext(Dispatchers.IO) {
                runCatching {
                    // prepare blocks while it buffers, which is why it runs on IO.
                    p.setDataSource(cached?.absolutePath ?: url); p.prepare(); true
                }.getOrDefault(false)
            }
            // A session that was stopped or replaced meanwhile has released p and owns the state.
            if (player !== p) return@launch
            if (!ok) { fallbackToSystem(); return@launch }
            p.setOnCompletionListener { chapterFinished() }
            p.start(); applySpeed()
            // Only a streamed clip is downloaded; a cached one is already on disk.
            if (cached == null) cacheInBackground(url, key)
            // The ticker ends once playing or human turns false, and quiet also cancels it.
            ticker = scope.launch {
                while (playing && human) {
                    delay(250)
                    // If reading the position fails, that tick is skipped rather than ending the
                    // loop.
                    val ms = runCatching { p.currentPosition }.getOrNull() ?: continue
                    val v = verseAt(ms / 1000.0)
                    if (v != null && verse != v) verse = v
                }
            }
        }
    }

    /** Last timed verse whose start is at/before [seconds] (binary search). */
    private fun verseAt(seconds: Double): Int? {
        if (timings.isEmpty()) return null
        // ans starts at 0, so a position before the first timing still maps to verse 1.
        var lo = 0; var hi = timings.size - 1; var ans = 0
        while (lo <= hi) { val mid = (lo + hi) / 2
            if (timings[mid] <= seconds) { ans = mid; lo = mid + 1 } else hi = mid - 1 }
        // timings[i] is the start of verse i + 1, so the verse is one past the last start at or
        // before seconds. With timings [0.0, 3.2, 7.5] and seconds 4.0, ans is 1 and 2 is
        // returned. With seconds 10.0, ans is 2 and 3, the last verse, is returned.
        return ans + 1
    }

    private fun fallbackToSystem() {
        // Only fall back if we're still in this reading session.
        if (!playing) return
        // quiet releases the failed player, and speakChapter rebuilds its queue from source.
        quiet(); human = false; speakChapter()
    }

    private fun applySpeed() {
        // The speed is set only while the player is playing; playHuman and resume call this again
        // right after start.
        player?.let { p -> runCatching { if (p.isPlaying) p.playbackParams = p.playbackParams.setSpeed(speed) } }
        tts?.setSpeechRate(speed)
    }

    // ── Chapter audio cache (auto-managed by last-accessed time) ─────────────
    private fun cacheDir(): File = File(ctx.cacheDir, "chapter-audio").apply { mkdirs() }
    /**
     * Touching lastModified on each lookup makes prune's oldest-first order follow the last
     * listen.
     */
    private fun cacheFile(key: String): File =
        File(cacheDir(), "$key.mp3").also { if (it.exists()) it.setLastModified(System.currentTimeMillis()) }

    /** Download in the background for next time (current listen already streamed). */
    private fun cacheInBackground(url: String, key: String) {
        // Any network or file error is swallowed, so a failed download just leaves no cache entry.
        scope.launch(Dispatchers.IO) {
            runCatching {
                val target = File(cacheDir(), "$key.mp3")
                if (target.exists()) return@launch
                // Downloading into a .part file means a partial file never has the .mp3 name that
                // cacheFile looks up.
                val part = File(cacheDir(), "$key.part")
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 15000; conn.readTimeout = 30000
                if (conn.responseCode == 200) conn.inputStream.use { i -> part.outputStream().use { o -> i.copyTo(o) } }
                conn.disconnect()
                // A non-200 response or an empty body leaves no usable part, so it is deleted.
                if (part.exists() && part.length() > 0) part.renameTo(target) else part.delete()
                prune()
            }
        }
    }

    /** Drop least-recently-accessed clips until under the size cap. */
    private fun prune() {
        // Only finished .mp3 clips count toward the cap.
        var files = (cacheDir().listFiles() ?: emptyArray()).filter { it.name.endsWith(".mp3") }
        var total = files.sumOf { it.length() }
        if (total <= CACHE_LIMIT) return
        // Oldest first: with 320 MB cached and the 300 MB cap, deleting a 30 MB oldest clip brings
        // the total to 290 MB and ends the loop.
        for (f in files.sortedBy { it.lastModified() }) {
            total -= f.length(); f.delete(); if (total <= CACHE_LIMIT) break
        }
    }

    // ── System TTS fallback (modes with no recording, or offline) ─────────────
    private fun speakChapter() {
        val src = source ?: return
        val items = mutableListOf<Triple<Int, String, Boolean>>()
        // English lines are matched to Chinese lines by position, so English verses past the end
        // of the Chinese list are never read.
        src.zh.forEachIndexed { i, zh ->
            val v = i + 1
            // Blank verses are skipped, but numbering still follows list position.
            if (src.mode.showsZh && zh.isNotBlank()) items.add(Triple(v, zh, false))
            if (src.mode.showsEn) src.en.getOrNull(i)?.takeIf { it.isNotBlank() }?.let { items.add(Triple(v, it, true)) }
        }
        queue = items; index = 0
        // With nothing to say, the session ends at once instead of waiting on TTS.
        if (items.isEmpty()) { stop(); return }
        ensureTts { speakFrom(0) }
    }

    /**
     * The engine is created once; on first use, then runs inside the init callback, and later
     * calls run it directly.
     */
    private fun ensureTts(then: () -> Unit) {
        if (tts != null) { then(); return }
        tts = TextToSpeech(ctx) { status ->
            if (status != TextToSpeech.SUCCESS) { stop(); return@TextToSpeech }
            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(id: String?) {}
                override fun onDone(id: String?) {
                    // Progress callbacks arrive off the main thread, so advancing is re-posted to
                    // Main.
                    scope.launch {
                        // Paused or stopped sessions do not advance; resume restarts from index.
                        if (!playing || paused) return@launch
                        index++; if (index < queue.size) speakFrom(index) else chapterFinished()
                    }
                }
                // A failed utterance, such as one with no voice for its language, is skipped.
                @Deprecated("deprecated")
                override fun onError(id: String?) = onDone(id)
            })
            tts?.setSpeechRate(speed)
            then()
        }
    }

    /**
     * Verses are spoken one at a time with QUEUE_FLUSH, each with the utterance id "v" plus its
     * queue index.
     */
    private fun speakFrom(i: Int) {
        val item = queue.getOrNull(i) ?: return
        verse = item.first
        // The language is switched per item, since the queue can alternate between Chinese and
        // English.
        tts?.setLanguage(if (item.third) Locale.US else Locale.SIMPLIFIED_CHINESE)
        tts?.speak(item.second, TextToSpeech.QUEUE_FLUSH, null, "v$i")
    }

    /**
     * Both the recorded and TTS paths end here.
     */
    private fun chapterFinished() {
        verse = null
        when (finish) {
            ReadFinish.stop -> stop()
            ReadFinish.loop, ReadFinish.next -> {
                gap = scope.launch {
                    // pause() cancels the gap, and stop() clears playing.
                    delay(GAP_MS)
                    if (!playing) return@launch
                    val src = source
                    // finish, voice and source are read after the delay, so changes made during
                    // the gap take effect.
                    if (finish == ReadFinish.loop && src != null) {
                        // Replay the same chapter from the top.
                        quiet()
                        val url = if (voice == ReadVoice.human && src.mode != BibleMode.en) humanUrl(src.book.id, src.chapter) else null
                        human = url != null
                        if (url != null) playHuman(url, "${src.book.id}-${src.chapter}") else speakChapter()
                    } else pendingNext = true
                }
            }
        }
    }

    companion object {
        /**
         * 300 MiB for all cached clips together.
         */
        private const val CACHE_LIMIT = 300L * 1024 * 1024
        const val GAP_MS = 5000L

        /** Per-chapter recording URL keyed by our data.json book id;
         *  null if the book's ordinal is unknown. */
        fun humanUrl(bookId: String, chapter: Int): String? {
            // Unknown ids give no URL, so start and loop replay use TTS.
            val n = bookNumber[bookId] ?: return null
            // The chapter is zero-padded to three digits: chapter 5 becomes 005, and 150 stays
            // 150.
            return "https://media.fhl.net/unvdavid/$n/${n}_%03d.mp3".format(chapter)
        }

        /** fHL's sequential Bible-book ordinal (1–66) for each data.json id. */
        val bookNumber: Map<String, Int> = mapOf(
            "GEN" to 1, "EXO" to 2, "LEV" to 3, "NUM" to 4, "DEU" to 5, "JOS" to 6,
            "JDG" to 7, "RUT" to 8, "1SA" to 9, "2SA" to 10, "1KI" to 11, "2KI" to 12,
            "1CH" to 13, "2CH" to 14, "EZR" to 15, "NEH" to 16, "EST" to 17, "JOB" to 18,
            "PSA" to 19, "PRO" to 20, "ECC" to 21, "SNG" to 22, "ISA" to 23, "JER" to 24,
            "LAM" to 25, "EZK" to 26, "DAN" to 27, "HOS" to 28, "JOL" to 29, "AMO" to 30,
            "OBA" to 31, "JON" to 32, "MIC" to 33, "NAM" to 34, "HAB" to 35, "ZEP" to 36,
            "HAG" to 37, "ZEC" to 38, "MAL" to 39, "MAT" to 40, "MRK" to 41, "LUK" to 42,
            "JHN" to 43, "ACT" to 44, "ROM" to 45, "1CO" to 46, "2CO" to 47, "GAL" to 48,
            "EPH" to 49, "PHP" to 50, "COL" to 51, "1TH" to 52, "2TH" to 53, "1TI" to 54,
            "2TI" to 55, "TIT" to 56, "PHM" to 57, "HEB" to 58, "JAS" to 59, "1PE" to 60,
            "2PE" to 61, "1JN" to 62, "2JN" to 63, "3JN" to 64, "JUD" to 65, "REV" to 66
        )
    }
}
