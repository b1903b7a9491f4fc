package app.elvarix.chadao

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

// Chadao Android entry point.
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draw behind the system bars.
        enableEdgeToEdge()
        // Built on applicationContext rather than the activity; Store takes this locator, so it is
        // created first.
        val locator = Content(applicationContext)
        val tree = Store(applicationContext, locator)
        val account = UserData(applicationContext)
        val prefs = getSharedPreferences("settings", Context.MODE_PRIVATE)
        // Runs before setContent, so the first composition already sees the attached prefs.
        Lang.attach(prefs)
        setContent {
            MainActivityContent(prefs = prefs, activity = this, account = account, tree = tree, locator = locator)
        }
    }
}
