/*
 * Lists the app's destinations as one sealed type, so a when over Screen can be exhaustive; data
 * objects need no arguments, while data classes carry theirs as fields and compare equal by value.
 */
package app.elvarix.chadao

sealed interface Screen {
    data object Home : Screen
    data object Books : Screen
    data class Chapters(val book: BookInfo) : Screen
    /**
     * verse and through default to null and study to false, so Chapter(book, 3) needs only a book
     * and chapter.
     */
    data class Chapter(
        val book: BookInfo,
        val chapter: Int,
        val verse: Int? = null,
        val through: Int? = null,
        val study: Boolean = false,
    ) : Screen
    data object Search : Screen
    data object Plans : Screen
    data class PlanDetail(val planId: String) : Screen
    data class Roster(val planId: String) : Screen
    data object People : Screen
    /**
     * planId is nullable, so a Person can be built without any plan.
     */
    data class Person(val planId: String?, val memberId: String) : Screen
    data object Account : Screen
    data object ContentLib : Screen
    data object Favorites : Screen
    data object Highlights : Screen
    data object Notes : Screen
    data object Method : Screen
    data class MethodDocPage(val docId: String, val docTitle: String) : Screen
    data object StudyBook : Screen
    data object Insights : Screen
}
