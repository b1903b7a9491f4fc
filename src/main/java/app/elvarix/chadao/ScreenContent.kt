package app.elvarix.chadao

import androidx.compose.runtime.Composable

@Composable
internal fun ScreenContent(top: Screen) {
    // Object screens match by equality and carry no arguments. Parameterized screens match by type
    // with is and pass their fields, except Chapter, which passes the whole screen.
    when (top) {
        Screen.Home -> HomeScreen()
        Screen.StudyBook -> StudyBookScreen()
        Screen.Books -> app.elvarix.chadao.BookListScreen()
        is Screen.Chapters -> app.elvarix.chadao.ChapterGridScreen(top.book)
        is Screen.Chapter -> app.elvarix.chadao.ChapterScreen(top)
        Screen.Search -> SearchScreen()
        Screen.Favorites -> FavoritesScreen()
        Screen.Notes -> NotesScreen()
        Screen.Highlights -> HighlightsScreen()
        Screen.Plans -> PlansScreen()
        Screen.People -> PeopleScreen()
        Screen.Insights -> InsightsScreen()
        Screen.Account -> app.elvarix.chadao.AccountScreen()
        Screen.ContentLib -> app.elvarix.chadao.ContentLibraryScreen()
        Screen.Method -> MethodListScreen()
        is Screen.MethodDocPage -> MethodDocScreen(top.docId, top.docTitle)
        is Screen.PlanDetail -> PlanDetailScreen(top.planId)
        is Screen.Roster -> RosterScreen(top.planId)
        is Screen.Person -> PersonScreen(top.planId, top.memberId)
    }
}
