/*
 * Holds one lesson as a serializable data class in which id, title, passage and flow are required,
 * the other fields default to null, and the totals are recomputed on every read.
 */
package app.elvarix.chadao

import kotlinx.serialization.Serializable

@Serializable
data class Lesson(
    val id: String,
    val title: String,
    val passage: Passage,
    val genre: String? = null,
    val bigIdea: String? = null,
    val objectives: Objectives? = null,
    val flow: List<Step>,
    val structure: List<Section>? = null,
) {
    // Totals summed over every step in the flow.
    val questionCount: Int get() = flow.sumOf { it.questions?.size ?: 0 }
    /**
     * Unlike questionCount, this needs no null check because each step's plannedMinutes is summed
     * directly, so an empty flow yields 0 for both totals.
     */
    val plannedMinutes: Int get() = flow.sumOf { it.plannedMinutes }
}
