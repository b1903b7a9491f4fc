package app.elvarix.chadao

/**
 * A search result: VerseHit or QuestionHit.
 */
interface Hit
