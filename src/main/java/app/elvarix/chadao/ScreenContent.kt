/*
 * Maps the top back-stack entry to its screen composable and lays it out inside the app frame.
 * Saved state for each page is keyed by its stack index, so a page revealed again by popping
 * restores its rememberSaveable values. A PageStateDisposer drops that key once the page itself is
 * popped. Choosing a tab clears the stack down to its first entry.
 */
package app.elvarix.chadao

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
internal fun ScreenContent(top: Screen) {
    // Entries that carry data pass their fields on as screen arguments.
    when (top) {
        Screen.Home -> HomeScreen()
        Screen.StudyBook -> StudyBookScreen()
        Screen.Books -> BookListScreen()
        is Screen.Chapters -> ChapterGridScreen(top.book)
        is Screen.Chapter -> ChapterScreen(top)
        Screen.Search -> SearchScreen()
        Screen.Favorites -> FavoritesScreen()
        Screen.Notes -> NotesScreen()
        Screen.Highlights -> HighlightsScreen()
        Screen.Plans -> PlansScreen()
        Screen.People -> PeopleScreen()
        Screen.Insights -> InsightsScreen()
        Screen.Account -> AccountScreen()
        Screen.ContentLib -> ContentLibraryScreen()
        Screen.Method -> MethodListScreen()
        is Screen.MethodDocPage -> MethodDocScreen(top.docId, top.docTitle)
        is Screen.PlanDetail -> PlanDetailScreen(top.planId)
        is Screen.Roster -> RosterScreen(top.planId)
        is Screen.Person -> PersonScreen(top.planId, top.memberId)
    }
}

// The app frame: parchment under everything, the top page with its saved state, the tab bar, the update dialog over all.
@Composable
internal fun AppContent(backStack: SnapshotStateList<Screen>) {
    // Remembered across recompositions, so it keeps state for every page key, not only the visible
    // one.
    val holder = rememberSaveableStateHolder()
    val depth = backStack.size
    // last() throws on an empty list, so the stack must always keep at least one entry. The tab
    // handler keeps index 0.
    val top = backStack.last()
    Box(Modifier.fillMaxSize()) {
        ParchmentBackground()
        // Example: a stack of three entries gives the key "page-2".
        holder.SaveableStateProvider("page-${depth - 1}") {
            ScreenContent(top)
            // Keyed on depth, so a change in stack size disposes the old effect with its old
            // depth. A pop from 3 to 2 then removes "page-2".
            DisposableEffect(depth) { PageStateDisposer(backStack, depth, holder) }
        }
        // The tab bar is pinned to the bottom and raised above the system navigation bar.
        Box(Modifier.align(Alignment.BottomCenter).navigationBarsPadding()) {
            // A tab replaces everything above Home with its own screen; Home itself stays at the bottom.
            RootTabs(top) { tab -> backStack.removeRange(1, backStack.size); if (tab != Screen.Home) backStack.add(tab) }
        }
        // Composed last in the Box, so it is drawn over the page and the tabs.
        UpdateDialog()
    }
}
