package app.elvarix.chadao

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.elvarix.chadao.stubs.StandIns
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The app's start here: MainActivity under Robolectric with the stand-ins running; saves the first screen and prints its texts. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        StandIns.start()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForIdle()
            // The start.png system property can move the file, and outputStream does not create a
            // missing folder.
            val png = File(System.getProperty("start.png") ?: "target/start.png")
            it.onActivity { a ->
                val v = a.window.decorView
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { b -> v.draw(Canvas(b)) }
                // PNG is lossless, so the quality of 100 has no effect.
                png.outputStream().use { out -> bmp.compress(Bitmap.CompressFormat.PNG, 100, out) }
            }
            // Walks the tree in pre-order: a node's own Text entries come first, then each child's
            // in turn, and a node without Text adds nothing.
            fun texts(n: SemanticsNode): List<String> =
                n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)
            println("Screenshot: ${png.absolutePath}")
            // The unmerged tree keeps each text separate.
            rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::texts).forEach(::println)
        }
    }
}
