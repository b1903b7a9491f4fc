/*
 * Checks the app shell through MainActivity: the start page, tab switching and the back stack, the
 * recent-chapter card, the header menu for text size and language, and the share row.
 * ShellRulesTest checks PageStateDisposer with a fake state holder, and checks tr without any UI.
 * Lang is global state, so the tests that switch it set Chinese back.
 */
package app.elvarix.chadao

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ShellTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A tab label can also appear in the page body, so the first match is clicked.
     */
    private fun tab(label: String) = rule.onAllNodesWithText(label).onFirst().performClick()

    @Test fun startsIntoHomeAndTabsSwitchAndBackPops() {
        listOf("查到", "查经日程", "方法对照", "工具只做参考").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithContentDescription("返回").assertDoesNotExist()
        tab("书目")
        rule.onNodeWithText("方法对照").assertDoesNotExist()
        tab("我的")
        rule.onNodeWithText("方法论").assertExists()
        // A tab stands directly on Home: the bar's back arrow goes to Home, and Home has none.
        rule.onNodeWithText("方法论").performClick()
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText("方法论").assertExists()
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("方法对照").assertExists()
        rule.onNodeWithContentDescription("返回").assertDoesNotExist()
    }

    @Test fun openedChapterShowsAsRecentCard() {
        rule.onNodeWithText("最近看过").assertDoesNotExist()
        tab("书目")
        rule.onNodeWithText("创世记").performClick()
        rule.onAllNodesWithText("1").onFirst().performClick()
        tab("今天")
        rule.onNodeWithText("最近看过").assertExists()
        rule.onNodeWithText("创世记 1").performClick()
        rule.onNodeWithContentDescription("返回").assertExists()
    }

    @Test fun pageHeaderMenuSetsSizeAndLanguage() {
        rule.onNodeWithContentDescription("字号").performClick()
        rule.onNodeWithText("特大").performClick()
        // 特大 is stored as 4 under textSize; the -1 default would show that the key was never
        // written.
        rule.runOnIdle { assertEquals(4, rule.activity.getSharedPreferences("settings", 0).getInt("textSize", -1)) }
        rule.onNodeWithContentDescription("字号").performClick()
        rule.onNodeWithText("English").performClick()
        rule.onNodeWithText("Emmaus").assertExists()
        rule.onNodeWithText("Method check").assertExists()
        Lang.set(Lang.ZH)
    }

    @Test fun shareRowCopiesLinkAndOpensChooser() {
        tab("我的"); rule.waitForIdle()
        // The row sits under the floating tab bar on the small test screen, so taps go to its click action.
        fun tap(label: String) = rule.onNodeWithText(label).performSemanticsAction(SemanticsActions.OnClick)
        tap("复制链接")
        val clip = rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        assertTrue(ShareApp.ANDROID_URL in clip && ShareApp.IOS_URL in clip)
        tap("发给别人")
        val started = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, started.action)
        assertEquals(ShareApp.text, started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }
}

class ShellRulesTest {
    @Test fun poppedPageStateIsDroppedOnlyOnceTheStackFallsBelowItsDepth() {
        val removed = mutableListOf<Any>()
        // Renders content directly and records each key passed to removeState.
        val holder = object : SaveableStateHolder {
            @Composable override fun SaveableStateProvider(key: Any, content: @Composable () -> Unit) = content()
            override fun removeState(key: Any) { removed += key }
        }
        val stack = mutableStateListOf<Screen>(Screen.Home, Screen.Books, Screen.Search)
        // The disposer for depth 2 removes nothing, since the stack still holds three pages.
        PageStateDisposer(stack, 2, holder).dispose()
        stack.removeAt(2)
        // The stack is now two pages, below depth 3, so that depth's page state, page-2, is
        // removed.
        PageStateDisposer(stack, 3, holder).dispose()
        assertEquals(listOf<Any>("page-2"), removed)
    }

    @Test fun trTranslatesBeforeFillingPlaceholders() {
        Lang.set(Lang.EN)
        try {
            // The template is translated first and then filled, so the argument is translated too.
            assertEquals("Text size · Large", tr("字号 · {0}", tr("大")))
            // An untranslated template is filled as is, and {1} without an argument stays literal;
            // a null argument fills with nothing.
            assertEquals("无此键 x {1}", tr("无此键 {0} {1}", "x"))
            assertEquals("Emmaus", tr("查到"))
        } finally { Lang.set(Lang.ZH) }
        assertEquals("查到", tr("查到"))
        assertEquals("a ", tr("a {0}", null))
    }
}
