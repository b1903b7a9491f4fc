/*
 * Builds the app's root UI around a back stack of screens that starts at Home and can never drop
 * below one entry. Navigation and the system back button change that stack, and AppContent draws
 * from it. Helpers are created once per composition, and startup work runs on first composition.
 * An update check runs on every resume, and everything is exposed through composition locals with
 * a scaled font size.
 */
package app.elvarix.chadao

import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

// The app's content, as MainActivity's setContent runs it.
@Composable
internal fun OnCreateContent(
    prefs: SharedPreferences,
    activity: MainActivity,
    user: UserData,
    store: Store,
    contentLib: Content,
) {
    val backStack = remember {
        mutableStateListOf<Screen>(Screen.Home)
    }
    // The size index defaults to 1, and the effect below saves it on every change, including once
    // at start.
    val textSizeState = remember { mutableIntStateOf(prefs.getInt("textSize", 1)) }
    LaunchedEffect(textSizeState.intValue) { saveTextSize(prefs, textSizeState) }
    val nav = remember {
        Nav(
            push = { backStack.add(it) },
            pop = {
                if (backStack.size > 1) {
                    backStack.removeAt(backStack.lastIndex)
                }
            },
            canPop = { backStack.size > 1 },
            book = { store.book(it) },
        )
    }
    // With only Home left this handler is disabled, so the system handles back.
    BackHandler(enabled = backStack.size > 1) { nav.pop() }

    val account = remember { Account(activity.applicationContext) }
    // Keyed on Unit, so this runs once on entering composition, not on recomposition.
    LaunchedEffect(Unit) { handleDeepLink(activity, account) }
    val reader = remember {
        Reader(activity.applicationContext)
    }
    val sync = remember { Sync(activity.applicationContext) }
    val updater = remember { Updater(activity.applicationContext, prefs) }
    LaunchedEffect(Unit) { refreshAndSync(activity, user, account, sync) }
    // Foreground check: runs whenever the app returns to the screen.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) updater.startCheck(false)
        }
        lifecycle.addObserver(observer)
        // Removing the observer here keeps a disposed composition from being called on resume.
        onDispose { lifecycle.removeObserver(observer) }
    }

    val density = LocalDensity.current
    // A stored index of 7 is clamped to 4.
    val scale = textScales[textSizeState.intValue.coerceIn(0, 4)]
    // Only fontScale is multiplied, so sp text grows while dp sizes stay the same; fontScale 1.0
    // with scale 1.2 gives 1.2.
    CompositionLocalProvider(
        LocalStore provides store,
        LocalUser provides user,
        LocalNav provides nav,
        LocalTextSize provides textSizeState,
        LocalReader provides reader,
        LocalPrefs provides prefs,
        LocalAccount provides account,
        LocalSync provides sync,
        LocalUpdater provides updater,
        LocalContentLib provides contentLib,
        LocalDensity provides Density(
            density.density,
            density.fontScale * scale,
        ),
    ) {
        AppContent(backStack)
    }
}
