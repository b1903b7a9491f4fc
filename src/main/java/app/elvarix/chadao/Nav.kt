package app.elvarix.chadao

/** 画面間を結ぶナビゲーター。 */
class Nav(
    val push: (Screen) -> Unit,
    val pop: () -> Unit,
    val canPop: () -> Boolean = { true },
)
