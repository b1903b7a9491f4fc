/*
 * Writes the current text size under the "textSize" key with apply, which does not wait for the
 * disk write.
 */
package app.elvarix.chadao

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState

// Persist the current text size.
internal suspend fun saveTextSize(
    prefs: SharedPreferences, textSize: MutableIntState,
) {
    prefs.edit().putInt("textSize", textSize.intValue).apply()
}
