/*
 * Holds the UI language code as Compose state, so composables reading it recompose when it
 * changes; attach loads the saved choice and set updates state and storage together.
 */
package app.elvarix.chadao

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// App-wide UI language switch (English / Chinese), persisted in SharedPreferences.
object Lang {
    const val EN = "en"
    const val ZH = "zh"

    private var prefs: SharedPreferences? = null

    var code by mutableStateOf(ZH) // default to Chinese
        private set

    /**
     * Until this runs, code stays ZH and set changes only memory because prefs is null.
     */
    fun attach(p: SharedPreferences) {
        prefs = p
        code = p.getString("uiLang", ZH) ?: ZH
    }

    fun set(value: String) {
        code = value
        prefs?.edit()?.putString("uiLang", value)?.apply()
    }

    /**
     * Any code other than EN, including unknown strings, reads as not English.
     */
    val isEnglish: Boolean get() = code == EN
}
