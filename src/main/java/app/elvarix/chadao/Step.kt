package app.elvarix.chadao

import kotlinx.serialization.Serializable

// One step of a lesson's flow (开场, 朗读, 观察, 解释, …) with its questions.
@Serializable
data class Step(
    val kind: String,
    val plannedMinutes: Int = 0,
    val questions: List<Question>? = null,
    val leaderNote: String? = null,
    val readingMode: String? = null,
)
