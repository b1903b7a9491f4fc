package app.elvarix.chadao

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Reading this without a provided value throws "no content".
 */
val LocalContentLib = staticCompositionLocalOf<Content> { error("no content") }
