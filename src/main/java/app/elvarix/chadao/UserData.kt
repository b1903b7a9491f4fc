package app.elvarix.chadao

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.Calendar
import java.util.UUID

class UserData(ctx: Context) {
    private val file = File(ctx.filesDir, "userdata.json")

    /**
     * Setters are private so every change goes through a method that keeps tombstones and saves.
     * Maps are replaced, never changed in place, so state readers see each change.
     */
    var favorites by mutableStateOf<Map<VerseKey, Long>>(emptyMap()); private set
    var notes by mutableStateOf<Map<VerseKey, Note>>(emptyMap()); private set
    var marks by mutableStateOf<Map<String, ReadMark>>(emptyMap()); private set
    var highlights by mutableStateOf<Map<VerseKey, VerseMark>>(emptyMap()); private set
    var questionCards by mutableStateOf<Map<QKey, QuestionCard>>(emptyMap()); private set
    var visits by mutableStateOf<Map<String, ChapterVisit>>(emptyMap()); private set
    var chapterFavs by mutableStateOf<Map<String, ChapterFav>>(emptyMap()); private set
    var plans by mutableStateOf<Map<String, StudyPlan>>(emptyMap()); private set
    var people by mutableStateOf<List<Member>>(emptyList()); private set
    var insights by mutableStateOf<Map<String, Insight>>(emptyMap()); private set
    var deleted by mutableStateOf<Map<String, Long>>(emptyMap()); private set

    init {
        try {
            // A missing or unreadable file, as on first run, leaves every collection empty.
            applyFile(json.decodeFromString(UserFile.serializer(), file.readText()))
        } catch (_: Throwable) {
            // An unreadable file is kept aside, so the next save does not overwrite the user's data.
            if (file.exists()) file.renameTo(File(file.path + ".bad"))
        }
    }

    private fun applyFile(f: UserFile) {
        favorites = f.favorites.associate { it.key to it.added }
        notes = f.notes.associateBy { it.key }
        marks = f.marks.associateBy { it.lessonId }
        highlights = f.highlights.associateBy { it.key }
        questionCards = f.questions.associateBy { it.key }
        visits = f.visits.associateBy { it.id }
        chapterFavs = f.chapterFavs.associateBy { it.id }
        plans = f.plans.associateBy { it.id }
        people = f.people
        insights = f.insights.associateBy { it.id }
        deleted = f.deleted
    }

    /**
     * Favorites are written as `FavItem` pairs because the map key is a `VerseKey`.
     */
    fun snapshot(): UserFile = UserFile(
        favorites = favorites.map { FavItem(it.key, it.value) },
        notes = notes.values.toList(),
        marks = marks.values.toList(),
        highlights = highlights.values.toList(),
        questions = questionCards.values.toList(),
        visits = visits.values.toList(),
        chapterFavs = chapterFavs.values.toList(),
        plans = plans.values.toList(),
        people = people,
        insights = insights.values.toList(),
        deleted = deleted,
    )

    val recent: List<ReadMark> get() = marks.values.sortedByDescending { it.updated }
    /**
     * Returns the latest unfinished lesson, else the latest lesson. Null when nothing has been
     * read.
     */
    val current: ReadMark? get() = recent.firstOrNull { !it.done } ?: recent.firstOrNull()
    /**
     * `distinctBy` keeps the first item, which is the latest mark for each book.
     */
    val readingBooks: List<ReadMark> get() = recent.distinctBy { it.bookId }
    val completedThisWeek: Int
        get() {
            val c = Calendar.getInstance()
            // Moves to the locale's first day of the current week, and the next steps set it to
            // midnight.
            c.set(Calendar.DAY_OF_WEEK, c.firstDayOfWeek)
            c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0)
            c.set(Calendar.SECOND, 0)
            val start = c.timeInMillis
            return marks.values.count { it.done && it.updated >= start }
        }

    fun mark(lessonId: String): ReadMark? = marks[lessonId]

    /** Records the reading progress of one lesson (leaves its "finished" state alone). */
    fun saveMark(m: ReadMark) {
        // Keeps the "finished" state if it was marked before.
        val keepDone = marks[m.lessonId]?.done ?: false
        // The `done` flag of `m` is ignored. Only `setDone` changes it, and a first mark always
        // starts as not done.
        marks = marks + (m.lessonId to m.copy(done = keepDone))
        save()
    }

    fun setDone(lessonId: String, done: Boolean) {
        // Does nothing for a lesson that has no mark yet.
        val m = marks[lessonId] ?: return
        marks = marks + (lessonId to m.copy(done = done, updated = now()))
        save()
    }

    /** A step counts as completed once its lesson is marked done. */
    fun completed(lessonId: String, stepKind: String): Boolean = marks[lessonId]?.done == true

    fun isFavorite(k: VerseKey): Boolean = k in favorites
    fun toggleFavorite(k: VerseKey) {
        // Removing writes a tombstone so merge deletes the entry on other devices. Adding clears
        // it so the re-added entry is not dropped.
        if (isFavorite(k)) { favorites = favorites - k; tomb(favId(k)) }
        else { favorites = favorites + (k to now()); untomb(favId(k)) }
        save()
    }

    fun setNote(k: VerseKey, text: String) {
        val t = text.trim()
        // Text that is blank after trimming deletes the note.
        if (t.isEmpty()) { notes = notes - k; tomb(noteId(k)) }
        else { notes = notes + (k to Note(k, t, now())); untomb(noteId(k)) }
        save()
    }

    /**
     * A stored color name that matches no `Pen` gives null instead of throwing.
     */
    fun highlight(k: VerseKey): Pen? = highlights[k]?.color?.let { runCatching { Pen.valueOf(it) }.getOrNull() }

    fun toggleHighlight(k: VerseKey, pen: Pen) =
        setHighlight(k, if (highlights[k]?.color == pen.name) null else pen)

    /** A `null` pen removes the verse's colour altogether. */
    fun setHighlight(k: VerseKey, pen: Pen?) {
        if (pen == null) { highlights = highlights - k; tomb(hlId(k)) }
        else { highlights = highlights + (k to VerseMark(k, pen.name, now())); untomb(hlId(k)) }
        save()
    }

    /** Every highlighted verse, newest first. */
    val markedVerses: List<VerseMark> get() = highlights.values.sortedByDescending { it.updated }

    fun card(k: QKey): QuestionCard? = questionCards[k]

    /** Tapping with the chosen pen: the same colour removes it, another switches to the new one. */
    fun toggleQuestionHighlight(c: QuestionCard, pen: Pen) =
        setQuestionCard(c.copy(color = if (c.color == pen.name) null else pen.name))

    fun toggleQuestionFavorite(c: QuestionCard) =
        setQuestionCard(c.copy(favorite = !c.favorite))

    /** Saves a question; with neither a colour nor a ⭐ left, it is removed from the device. */
    fun setQuestionCard(c: QuestionCard) {
        // The time is stamped here, so merge treats this card as the newest copy.
        val card = c.copy(updated = now())
        // A card with neither a color nor a star is removed and tombstoned rather than stored
        // empty.
        if (card.color == null && !card.favorite) {
            questionCards = questionCards - card.key
            tomb(qId(card.key))
        } else {
            questionCards = questionCards + (card.key to card)
            untomb(qId(card.key))
        }
        save()
    }

    val markedQuestions: List<QuestionCard>
        get() = questionCards.values.filter { it.color != null }.sortedByDescending { it.updated }

    val favoriteQuestions: List<QuestionCard>
        get() = questionCards.values.filter { it.favorite }.sortedByDescending { it.updated }

    /**
     * Records that a chapter was opened. An entry from the last 60s is left as it is (paging back
     * and forth does not reorder the list); past 60 entries only the newest 40 are kept.
     */
    fun visit(v: ChapterVisit) {
        val old = visits[v.id]
        // A repeat visit within 60,000 ms keeps the old entry and its time, so paging back and
        // forth does not reorder the list.
        if (old != null && v.updated - old.updated < 60_000) return
        var next = visits + (v.id to v)
        // Trimming to 40 once the count passes 60 leaves room for about 20 new chapters before the
        // next trim. For example, 61 entries shrink to the 40 newest.
        if (next.size > 60) {
            next = next.values.sortedByDescending { it.updated }.take(40).associateBy { it.id }
        }
        visits = next
        save()
    }

    /** Most recently viewed first. */
    val recentChapters: List<ChapterVisit>
        get() = visits.values.sortedByDescending { it.updated }

    fun isChapterFavorite(bookId: String, chapter: Int): Boolean =
        "$bookId#$chapter" in chapterFavs

    fun toggleChapterFavorite(bookId: String, bookName: String, chapter: Int) {
        // This id also forms the `chfav:` tombstone key that merge checks.
        val id = "$bookId#$chapter"
        if (id in chapterFavs) {
            chapterFavs = chapterFavs - id
            tomb("chfav:$id")
        } else {
            chapterFavs = chapterFavs + (id to ChapterFav(bookId, bookName, chapter, now()))
            untomb("chfav:$id")
        }
        save()
    }

    /** Most recently added first. */
    val favoriteChapters: List<ChapterFav>
        get() = chapterFavs.values.sortedByDescending { it.updated }

    // ── Bible reading feed ──────────────────────────────────────
    /** Adds an entry (note or response) for a chapter; empty text is ignored. */
    fun addInsight(kind: String, book: BookInfo, chapter: Int, text: String) {
        val t = text.trim()
        if (t.isEmpty()) return
        // A fresh random id means no tombstone can match it, so none is cleared.
        val i = Insight(UUID.randomUUID().toString(), kind, book.id, book.name, chapter, t,
            false, now())
        insights = insights + (i.id to i)
        save()
    }

    fun updateInsight(i: Insight) {
        insights = insights + (i.id to i.copy(updated = now()))
        untomb("insight:${i.id}"); save()
    }

    fun removeInsight(id: String) {
        insights = insights - id; tomb("insight:$id"); save()
    }

    fun insightsOf(bookId: String, chapter: Int): List<Insight> =
        insights.values.filter { it.bookId == bookId && it.chapter == chapter }
            .sortedByDescending { it.updated }

    val insightList: List<Insight> get() = insights.values.sortedByDescending { it.updated }

    // ── Study plans ─────────────────────────────────────────────
    val planList: List<StudyPlan> get() = plans.values.sortedByDescending { it.updated }

    fun savePlan(p: StudyPlan) {
        plans = plans + (p.id to p.copy(updated = now()))
        untomb("plan:${p.id}"); save()
    }

    fun removePlan(id: String) { plans = plans - id; tomb("plan:$id"); save() }

    private fun mutate(planId: String, f: (StudyPlan) -> StudyPlan) {
        // An unknown plan id does nothing. Changes go through `savePlan`, which stamps the time,
        // clears the tombstone and saves.
        plans[planId]?.let { savePlan(f(it)) }
    }

    fun toggleSessionDone(planId: String, key: String) = mutate(planId) {
        it.copy(done = if (key in it.done) it.done - key else it.done + key)
    }

    fun saveRoster(planId: String, members: List<Member>, rotation: List<String>) =
        mutate(planId) { it.copy(members = members, rotation = rotation) }

    fun saveGuests(planId: String, list: List<Member>) =
        mutate(planId) { it.copy(guests = list) }

    fun saveLeaders(planId: String, ids: List<String>) =
        mutate(planId) { it.copy(rotation = ids) }

    /** Moves a person between the two lists; leaving the fixed list drops them from the rotation. */
    fun moveMember(planId: String, memberId: String, toFixed: Boolean) = mutate(planId) { p ->
        val roster = p.roster.toMutableList()
        val guests = p.guestList.toMutableList()
        var rotation = p.rotation
        if (toFixed) {
            val m = guests.firstOrNull { it.id == memberId }
            if (m != null) { guests.remove(m); roster.add(m) }
        } else {
            val m = roster.firstOrNull { it.id == memberId }
            if (m != null) { roster.remove(m); guests.add(m) }
            // Filtered even when the member was not in the roster, and a null rotation stays null.
            rotation = rotation?.filter { it != memberId }
        }
        p.copy(members = roster, guests = guests, rotation = rotation)
    }

    /** Overrides the leader for one day or occasion (pins them as leader). */
    fun setLeader(planId: String, key: String, memberId: String?) = mutate(planId) {
        val m = (it.leaderOverride ?: emptyMap()).toMutableMap()
        // A null member clears the pin for that key. The map is stored non-null afterwards.
        if (memberId == null) m.remove(key) else m[key] = memberId
        it.copy(leaderOverride = m)
    }

    /** Assigns a task to a person for one day or occasion. */
    fun addTask(planId: String, key: String, text: String, memberId: String?) {
        // Blank text adds nothing. Stored text is trimmed.
        if (text.isBlank()) return
        mutate(planId) {
            val m = (it.tasks ?: emptyMap()).toMutableMap()
            m[key] = (m[key] ?: emptyList()) + SessionTask.new(text.trim(), memberId)
            it.copy(tasks = m)
        }
    }

    fun toggleTask(planId: String, key: String, taskId: String) = mutate(planId) {
        val m = (it.tasks ?: emptyMap()).toMutableMap()
        m[key] = (m[key] ?: emptyList()).map {
            if (it.id == taskId) it.copy(done = !it.done) else it
        }
        it.copy(tasks = m)
    }

    fun removeTask(planId: String, key: String, taskId: String) = mutate(planId) {
        val m = (it.tasks ?: emptyMap()).toMutableMap()
        m[key] = (m[key] ?: emptyList()).filter { it.id != taskId }
        it.copy(tasks = m)
    }

    /** Updates one person's notes (in the plan, and the matching entry in the people list). */
    fun updateMember(planId: String, m: Member) {
        mutate(planId) { p ->
            when {
                p.roster.any { it.id == m.id } ->
                    p.copy(members = p.roster.map { if (it.id == m.id) m else it })
                p.guestList.any { it.id == m.id } ->
                    p.copy(guests = p.guestList.map { if (it.id == m.id) m else it })
                else -> p
            }
        }
        // Runs even when the plan is missing or does not hold the member, and it saves a second
        // time.
        syncPerson(m)
    }

    // ── People list (those who serve) ───────────────────────────
    fun addPerson(name: String) {
        val t = name.trim()
        // Names must be unique after trimming, and an empty name is ignored.
        if (t.isEmpty() || people.any { it.name == t }) return
        // Re-adding a removed name clears its tombstone. The new entry's added time outlives older
        // tombstones from other devices when merging.
        untomb("person:$t")
        people = people + Member.new(t)
        save()
    }

    fun removePerson(id: String) {
        // The tombstone is keyed by name, not id, because merge matches people by name.
        people.firstOrNull { it.id == id }?.let { tomb("person:${it.name}") }
        people = people.filter { it.id != id }
        save()
    }

    fun updatePerson(m: Member) {
        people = people.map { if (it.id == m.id) m else it }
        save()
    }

    /** Adds new people to the people list (no duplicate names). */
    fun rememberPeople(ms: List<Member>) {
        var changed = false
        // Tombstones are not checked here. The file is written once, and only when someone was
        // added.
        for (m in ms) if (people.none { it.name == m.name }) {
            people = people + m; changed = true
        }
        if (changed) save()
    }

    /** Copies a person's notes, contact and birthday to the first people-list entry of that name. */
    private fun syncPerson(m: Member) {
        // Only the first entry with the same name is updated. Its id and name are kept.
        val ix = people.indexOfFirst { it.name == m.name }
        if (ix < 0) return
        people = people.mapIndexed { i, ex ->
            if (i != ix) ex
            else ex.copy(note = m.note, phone = m.phone, contact = m.contact,
                birthYear = m.birthYear, birthMonth = m.birthMonth, birthDay = m.birthDay,
                birthLunar = m.birthLunar)
        }
        save()
    }

    // ---- Sync (newest wins in a merge, deletions become tombstones) ----
    private fun tomb(id: String) { deleted = deleted + (id to now()) }
    private fun untomb(id: String) { deleted = deleted - id }

    /** Merges data from another device. Returns true if anything was new (it is then saved). */
    fun merge(remote: UserFile): Boolean {
        var changed = false
        // Deletions spread FIRST, so an old copy is not brought back
        for (e in remote.deleted) if ((deleted[e.key] ?: 0L) < e.value) {
            deleted = deleted + e.toPair(); changed = true
        }
        // A received favorite that a tombstone covers also removes the local copy. Otherwise the
        // later `added` time wins.
        for (f in remote.favorites) if (killed(favId(f.key), f.added)) {
            if (f.key in favorites) { favorites = favorites - f.key; changed = true }
        } else if ((favorites[f.key] ?: 0L) < f.added) {
            favorites = favorites + (f.key to f.added); changed = true
        }
        for (n in remote.notes) if (killed(noteId(n.key), n.updated)) {
            if (n.key in notes) { notes = notes - n.key; changed = true }
        } else if ((notes[n.key]?.updated ?: 0L) < n.updated) {
            notes = notes + (n.key to n); changed = true
        }
        for (h in remote.highlights) if (killed(hlId(h.key), h.updated)) {
            if (h.key in highlights) { highlights = highlights - h.key; changed = true }
        } else if ((highlights[h.key]?.updated ?: 0L) < h.updated) {
            highlights = highlights + (h.key to h); changed = true
        }
        // Reading marks and visits have no tombstones: the later `updated` always wins.
        for (m in remote.marks) if ((marks[m.lessonId]?.updated ?: 0L) < m.updated) {
            marks = marks + (m.lessonId to m); changed = true
        }
        // Questions: the same newest-wins rule as notes
        for (q in remote.questions) if (killed(qId(q.key), q.updated)) {
            if (q.key in questionCards) { questionCards = questionCards - q.key; changed = true }
        } else if ((questionCards[q.key]?.updated ?: 0L) < q.updated) {
            questionCards = questionCards + (q.key to q); changed = true
        }
        // Viewed chapters: no tombstones
        for (v in remote.visits) if ((visits[v.id]?.updated ?: 0L) < v.updated) {
            visits = visits + (v.id to v); changed = true
        }
        // Favourite chapters: tombstones honoured as for notes
        for (f in remote.chapterFavs) if (killed("chfav:${f.id}", f.updated)) {
            if (f.id in chapterFavs) { chapterFavs = chapterFavs - f.id; changed = true }
        } else if ((chapterFavs[f.id]?.updated ?: 0L) < f.updated) {
            chapterFavs = chapterFavs + (f.id to f); changed = true
        }
        // Study plans: tombstones honoured as for notes
        for (p in remote.plans) if (killed("plan:${p.id}", p.updated)) {
            if (p.id in plans) { plans = plans - p.id; changed = true }
        } else if ((plans[p.id]?.updated ?: 0L) < p.updated) {
            plans = plans + (p.id to p); changed = true
        }
        // Reading feed: tombstones honoured as for notes
        for (ins in remote.insights) if (killed("insight:${ins.id}", ins.updated)) {
            if (ins.id in insights) { insights = insights - ins.id; changed = true }
        } else if ((insights[ins.id]?.updated ?: 0L) < ins.updated) {
            insights = insights + (ins.id to ins); changed = true
        }
        // People list: matched by name
        for (m in remote.people) if (people.none { it.name == m.name }) {
            // Blocked only by a tombstone at least as new as the person's adding.
            if ((deleted["person:${m.name}"] ?: -1L) < m.added) {
                people = people + m; changed = true
            }
        }
        // People deleted on another device are removed from this device's list
        // A person added again after the tombstone stays.
        for (id in remote.deleted.keys) if (id.startsWith("person:")) {
            val nm = id.removePrefix("person:")
            val kept = people.filter { it.name != nm || !killed(id, it.added) }
            if (kept.size < people.size) { people = kept; changed = true }
        }
        // Old tombstones (over 90 days) are cleared
        val cutoff = now() - 90L * 86_400_000L
        deleted = deleted.filterValues { it >= cutoff }
        if (changed) save()
        return changed
    }

    /**
     * An entry counts as deleted when its tombstone is at least as new as it is, so equal times go
     * to the deletion. No tombstone counts as 0, so any positive timestamp survives. Example: with
     * a tombstone at 1000, an entry updated at 900 is dropped and one updated at 1100 is kept.
     */
    private fun killed(id: String, updated: Long) = (deleted[id] ?: 0L) >= updated

    private fun save() {
        // The whole snapshot is rewritten on every change. A failed write is ignored and the
        // change lives only in memory.
        try { file.writeText(json.encodeToString(UserFile.serializer(), snapshot())) } catch (_: Throwable) {}
    }

    companion object {
        fun now() = System.currentTimeMillis()
        /**
         * Each prefix keeps one kind of entry apart in the shared `deleted` map.
         */
        fun favId(k: VerseKey) = "fav:${k.book}-${k.chapter}-${k.verse}"
        fun noteId(k: VerseKey) = "note:${k.book}-${k.chapter}-${k.verse}"
        fun hlId(k: VerseKey) = "hl:${k.book}-${k.chapter}-${k.verse}"
        fun qId(k: QKey) = "q:${k.lessonId}#${k.number}"
    }
}
