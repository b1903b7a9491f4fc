package app.elvarix.chadao

import androidx.compose.runtime.Composable

/** The five most recently updated notes; tapping one opens its chapter at the verse. */
internal fun studyBookRecentNotes(
    user: UserData,
    store: Store,
    nav: Nav,
): @Composable () -> Unit = {
    for (n in user.notes.values.sortedByDescending {
        // Newest update first, so take(5) keeps the five latest notes.
        it.updated
    } .take(5)) {
        val bk = store.book(n.key.book)
        MiniRow(
            tr(bk?.name ?: "") + " " + n.key.chapter + ":" + n.key.verse,
            n.text,
            {
                // Notes whose book isn't in the store still show, but tapping does nothing.
                if (bk != null) {
                    nav.push(Screen.Chapter(bk, n.key.chapter, n.key.verse))
                }
            },
        )
    }
}
