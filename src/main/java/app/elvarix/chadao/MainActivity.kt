/*
 * Starts the app by building the content library, store, user data and the private "settings"
 * preferences once per activity creation, then handing them all to the Compose tree. The
 * composition locals declared here are how screens reach the store, user, navigation, reader,
 * preferences, account and sync. Every one except text size throws if it is read with no provider.
 * Text size defaults to a fresh state holding 0. Text scale steps with their labels, two font
 * families and the parchment backdrop are also shared from here.
 */
package app.elvarix.chadao

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import android.content.SharedPreferences
import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

// Chadao Android entry point.
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draw behind the system bars.
        enableEdgeToEdge()
        // Built on applicationContext rather than the activity; Store takes contentLib, so it is
        // created first.
        val contentLib = Content(applicationContext)
        val store = Store(applicationContext, contentLib)
        val user = UserData(applicationContext)
        // Lang is attached before setContent, so it already has these preferences when the first
        // composition runs.
        val prefs = getSharedPreferences("settings", Context.MODE_PRIVATE)
        Lang.attach(prefs)
        setContent {
            // The activity is passed in as well as the objects built above.
            OnCreateContent(prefs = prefs, activity = this, user = user, store = store, contentLib = contentLib)
        }
    }
}

val LocalStore = staticCompositionLocalOf<Store> { error("no store") }

val LocalUser = staticCompositionLocalOf<UserData> { error("no user") }

val LocalNav = staticCompositionLocalOf<Nav> { error("no nav") }

/**
 * compositionLocalOf rather than the static form, so only readers of this local recompose when a
 * different state object is provided.
 */
val LocalTextSize = compositionLocalOf { mutableIntStateOf(0) }

val LocalReader = staticCompositionLocalOf<Reader> { error("no reader") }

val LocalPrefs = staticCompositionLocalOf<SharedPreferences> { error("no prefs") }

val LocalAccount = staticCompositionLocalOf<Account> { error("no account") }

val LocalSync = staticCompositionLocalOf<Sync> { error("no sync") }

/**
 * Five factors, matched by position with the five entries of textSizeLabels.
 */
internal val textScales = listOf(0.90f, 1.00f, 1.15f, 1.30f, 1.50f)

/**
 * The platform sans-serif family, with no bundled font.
 */
val Song = FontFamily.SansSerif

/**
 * One bold weight loaded from a bundled font resource.
 */
val Ming = FontFamily(Font(R.font.noto_serif_sc, FontWeight.Bold))

/**
 * A getter, so tr is called again on every read rather than once at load.
 */
val textSizeLabels: List<String>
    get() = listOf(tr("小"), tr("标准"), tr("大"), tr("更大"), tr("特大"))

@Composable
fun ParchmentBackground() {
    Box(Modifier.fillMaxSize(), Alignment.TopStart) {
        // The solid ground colour sits under the texture, so it shows through the translucent
        // image.
        Surface(Modifier.fillMaxSize(), color = Palette.ground) {}
        // The parchment texture is toned down in dark mode
        val parchmentAlpha = if (isSystemInDarkTheme()) 0.06f else 0.30f
        // No content description, so accessibility services skip it. FillBounds stretches the
        // image to the full box without keeping its aspect ratio.
        Image(
            painterResource(R.drawable.parchment), null,
            Modifier.fillMaxSize().alpha(parchmentAlpha), contentScale = ContentScale.FillBounds,
        )
    }
}
