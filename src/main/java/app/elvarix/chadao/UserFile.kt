/*
 * Holds all of a user's saved data as one serializable record: ten lists of items, plus the
 * deletion times of removed objects keyed by object key.
 */
package app.elvarix.chadao

import kotlinx.serialization.Serializable

/**
 * Every field defaults to empty, so decoding input that lacks a field yields an empty list or map
 * rather than an error.
 */
@Serializable
data class UserFile(
    val favorites: List<FavItem> = emptyList(),
    val notes: List<Note> = emptyList(),
    val marks: List<ReadMark> = emptyList(),
    val highlights: List<VerseMark> = emptyList(),
    val questions: List<QuestionCard> = emptyList(),
    val visits: List<ChapterVisit> = emptyList(),
    val chapterFavs: List<ChapterFav> = emptyList(),
    val plans: List<StudyPlan> = emptyList(),
    val people: List<Member> = emptyList(),
    val insights: List<Insight> = emptyList(),
    /**
     * For each deleted object (by key), the time of its deletion.
     */
    val deleted: Map<String, Long> = emptyMap(),
)
