/*
 * Exercises the chapter reader through MainActivity, then the reading rules underneath it without
 * any UI. The UI tests open a chapter from the book list and cover turning chapters, the mark bar,
 * reading aloud, the Bible mode menu, the study view with its citations, the pen, and insights. To
 * check saved state they build a fresh UserData, which reads the file back. ReadingRulesTest
 * drives Store, paragraphsOf, Section, UserData and Reader directly. Reader runs against
 * Robolectric's MediaPlayer and TextToSpeech shadows, and the tests advance the main looper by
 * hand.
 */
package app.elvarix.chadao

import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onSiblings
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

@RunWith(AndroidJUnit4::class)
class ReadingTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Goes through the 书目 tab and scrolls the book list to the key JHN, because that row may not
     * be composed yet. It then presses the chapter number, which must be the only node with that
     * text.
     */
    private fun open(chapter: Int) {
        rule.onAllNodesWithText("书目").onFirst().performClick()
        rule.onNode(hasScrollToKeyAction()).performScrollToKey("JHN")
        rule.onNodeWithText("约翰福音").performClick()
        rule.onNodeWithText("$chapter").performClick()
    }
    /**
     * Verse text sits inside longer strings, so lookups by verse match a substring.
     */
    private fun text(s: String) = rule.onNodeWithText(s, substring = true)

    @Test fun chapterShowsParagraphsWithHeadingsAndTurnsToNext() {
        open(1)
        listOf("道成了人", "最初的门徒").forEach { rule.onNodeWithText(it).assertExists() }
        listOf("万物开始之前", "安得烈先找到").forEach { text(it).assertExists() }
        rule.onNodeWithContentDescription("下一章").performClick()
        rule.onAllNodesWithText("约翰福音 2").onFirst().assertExists()
        rule.onNodeWithText("迦拿的婚宴").assertExists()
        // Back from a page opened from the menu, the chapter turned to is still shown.
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("Search").performClick()
        rule.onNodeWithText("搜索").assertExists()
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("迦拿的婚宴").assertExists()
        rule.onNodeWithContentDescription("上一章").performClick()
        rule.onNodeWithText("道成了人").assertExists()
        // The picker jumps; chapter 3's headings come from its lesson's structure.
        rule.onNodeWithContentDescription("跳转章节").performClick()
        rule.onNodeWithText("3").performClick()
        rule.onNodeWithText("夜里来的人").assertExists()
    }

    @Test fun markBarFavoritePersists() {
        open(1)
        // A long press on a verse opens the mark bar that holds the 收藏 action.
        text("万物开始之前").performTouchInput { longClick(center) }
        rule.onNodeWithContentDescription("收藏").performClick()
        rule.onNodeWithContentDescription("取消收藏").assertExists()
        // A fresh UserData reads the saved file, so this checks what was written to disk, not what
        // the screen shows.
        val saved = UserData(ApplicationProvider.getApplicationContext()).favorites.keys
        assertTrue(saved.single().let { it.book == "JHN" && it.chapter == 1 })
    }

    @Test fun readAloudSpeaksWithSystemVoiceAndStops() {
        open(1)
        rule.onNodeWithContentDescription("朗读本章").performClick()
        text("朗读中").assertExists()
        rule.onNodeWithContentDescription("停止").performClick()
        text("朗读中").assertDoesNotExist()
        // Again: the recording cannot play here, so the system voice reads every verse, then stops.
        rule.onNodeWithContentDescription("朗读本章").performClick()
        rule.waitUntil(5_000) { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        // The shadow engine does not report readiness by itself, so the test calls onInit with
        // SUCCESS on the main thread to let speaking begin.
        rule.runOnIdle { shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS) }
        // The stop control disappears only once the reader has finished the chapter and stopped.
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("停止").fetchSemanticsNodes().isEmpty() }
        val spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList
        assertTrue(spoken.first().startsWith("万物开始之前") && spoken.last().startsWith("安得烈先找到"))
    }

    @Test fun overflowMenuSwitchesBibleMode() {
        open(1)
        rule.onNodeWithContentDescription("更多").performClick()
        listOf("Share", "Favorite", "主版本", "对照版本").forEach { rule.onNodeWithText(it).assertExists() }
        text("Bible mode: 只看主版本").performClick()
        text("Before anything began").assertExists()
        text("万物开始之前").assertExists()
    }

    @Test fun studyViewShowsQuestionsAndCitationJumpsToVerses() {
        open(3)
        // In two columns each verse is a line of its own.
        rule.onNodeWithContentDescription("更多").performClick()
        text("Bible mode: 只看主版本").performClick()
        rule.onNodeWithText("查经").performClick()
        rule.onNodeWithText("重新出生").assertExists()
        // A step starts open, its questions numbered through the lesson.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("约3:1-2"))
        // The question's text and its lesson-wide number 2 must sit on the same node.
        rule.onNode(hasText("尼哥底母是什么身份", substring = true) and hasText("2")).assertExists()
        // Following the citation leaves the study view for the cited verses, so the verse text
        // shows and the question is gone.
        rule.onNodeWithText("约3:1-2").performSemanticsAction(SemanticsActions.OnClick)
        text("有一个法利赛人").assertExists()
        text("尼哥底母是什么身份").assertDoesNotExist()
        // A later paragraph is scrolled to the top.
        rule.onNodeWithText("查经").performClick()
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("约3:8"))
        rule.onNodeWithText("约3:8").performSemanticsAction(SemanticsActions.OnClick)
        text("神差他的儿子来").assertIsDisplayed()
        // Tapping verse 6 shows the questions citing it, numbered as in the whole lesson.
        text("摩西在旷野").performTouchInput { click(center) }
        // Advances past the double-tap wait so the tap is taken as a single tap.
        rule.mainClock.advanceTimeBy(500)
        rule.onNode(hasText("铜蛇被举起", substring = true) and hasText("5")).assertExists()
    }

    @Test fun penHighlightsTappedVerseAndInsightIsAddedKeptRemoved() {
        open(3)
        rule.onNodeWithContentDescription("画笔").performClick()
        rule.onNodeWithText("点哪一节就画哪一节").onSiblings().filter(hasClickAction())[1].performClick() // green
        text("有一个法利赛人").performTouchInput { click(center) }
        rule.mainClock.advanceTimeBy(500) // a single tap counts once the double-tap wait is over
        val user = { UserData(ApplicationProvider.getApplicationContext()) }
        // Which verse the tap lands on depends on the font; one verse of the chapter takes the chosen pen.
        rule.runOnIdle { assertTrue(user().markedVerses.single().let { it.key.chapter == 3 && it.color == Pen.green.name }) }
        rule.onNodeWithText("查经").performClick()
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("写下此刻领受到的…"))
        rule.onNodeWithText("写下此刻领受到的…").performTextInput("风随着意思吹")
        // The add, keep and remove buttons are bare icons after the field or the insight's text, near the bars at the bottom.
        fun button(fromEnd: Int) = rule.onNodeWithText("风随着意思吹").onSiblings()
            .filter(hasClickAction() and isEnabled() and !hasSetTextAction()).run { get(fetchSemanticsNodes().size - fromEnd) }
            .performSemanticsAction(SemanticsActions.OnClick)
        button(1)
        rule.onNodeWithText("风随着意思吹").assertExists()
        // A newly added insight is stored with kind light.
        assertEquals("light", user().insightsOf("JHN", 3).single().kind)
        button(2)
        rule.runOnIdle { assertTrue(user().insightsOf("JHN", 3).single().keep) }
        button(1)
        rule.onNodeWithText("风随着意思吹").assertDoesNotExist()
        assertTrue(user().insights.isEmpty())
    }
}

@RunWith(AndroidJUnit4::class)
class ReadingRulesTest {
    private val ctx get() = ApplicationProvider.getApplicationContext<android.content.Context>()
    /**
     * Each call builds a new Store over the files as they are at that moment, so a test that
     * writes content files first sees them.
     */
    private fun store() = Store(ctx, Content(ctx))

    @Test fun parseRefsFindsBooksAndRanges() {
        val s = store(); val gen = s.book("GEN")!!
        fun refs(t: String) = s.parseRefs(t, gen).map { "${it.book.id} ${it.chapter}:${it.verses}" }
        // The book carries over; the longest known suffix wins; names and abbreviations both resolve.
        assertEquals(listOf("JHN 3:[16]", "JHN 4:[1, 2]"), refs("约3:16；4:1-2"))
        // 约翰一书 resolves to 1JN rather than to a shorter name. In 撒上3:12-5 the end lies below the
        // start, which leaves verse 12 alone.
        assertEquals(listOf("1JN 1:[1, 2, 3]", "1SA 3:[12]"), refs("见约翰一书1:1-3，撒上3:12-5"))
        // Unknown Han text keeps the current book; a chapter past the book's end is dropped.
        assertEquals(listOf("GEN 2:[4]"), refs("某某2:4 约22:1"))
        assertEquals(emptyList<String>(), refs("没有引用"))
    }

    @Test fun nextAndPrevChapterCrossBooksAndStopAtEnds() {
        val s = store()
        val (gen, mal, mat, rev) = listOf("GEN", "MAL", "MAT", "REV").map { s.book(it)!! }
        assertNull(s.prevChapter(gen, 1)); assertNull(s.nextChapter(rev, 22))
        assertEquals(gen to 2, s.nextChapter(gen, 1))
        // Malachi ends at chapter 4 here, so the chapter after it is Matthew 1, and going back
        // from Matthew 1 returns to Malachi 4.
        assertEquals(mat to 1, s.nextChapter(mal, 4))
        assertEquals(mal to 4, s.prevChapter(mat, 1))
    }

    @Test fun paragraphsOfSplitsChapterAtStarts() {
        File(ctx.filesDir, "content").mkdirs()
        // Written before store() builds the Store, so the chapter starts are read from this file:
        // JHN 1 opens paragraphs at verses 4, 8 (twice) and 12.
        File(ctx.filesDir, "content/paragraphs.json").writeText("""{"JHN":{"1":[{"v":4},{"v":8,"k":"q1"},{"v":8},{"v":12}]}}""")
        val s = store(); val jhn = s.book("JHN")!!
        fun paras(ch: Int, n: Int) = paragraphsOf(s, jhn, ch, n).map { "${it.id}:${it.verses.first()}-${it.verses.last()}:${it.kind}" }
        // Verses before the first start get their own paragraph; a start sharing a verse gives way.
        assertEquals(listOf("0:1-3:p", "1:4-7:p", "2:8-10:p"), paras(1, 10))
        // Chapter 2 has no starts in the file, so all five verses form one paragraph, and zero
        // verses give none.
        assertEquals(listOf("0:1-5:p"), paras(2, 5))
        assertEquals(emptyList<String>(), paras(1, 0))
    }

    @Test fun sectionVerseRange() {
        assertEquals(1..13, Section("", "1-13").verseRange)
        // Across chapters only the verse numbers after the colons count, giving 1 to 2; an end
        // below the start collapses to the start.
        assertEquals(1..2, Section("", "3:1–4:2").verseRange)
        assertEquals(9..9, Section("", "9-4").verseRange)
        assertEquals(5..5, Section("", "5").verseRange)
        assertNull(Section("", "").verseRange)
    }

    @Test fun userDataMarksToggleAndPersist() {
        // An unreadable file is in place before UserData loads; loading and later saves must still
        // work.
        File(ctx.filesDir, "userdata.json").writeText("{broken")
        val u = UserData(ctx); val k = VerseKey("JHN", 3, 7)
        // A different pen replaces the highlight rather than clearing it.
        u.toggleHighlight(k, Pen.green); u.toggleHighlight(k, Pen.blue)
        assertEquals(Pen.blue, u.highlight(k))
        u.toggleFavorite(k); u.toggleFavorite(k); u.toggleFavorite(k)
        u.toggleChapterFavorite("JHN", "约翰福音", 3)
        u.saveMark(ReadMark("jhn-3", "JHN", "约翰福音", 3, "重新出生", "观察", 1, 5, false, 1L))
        // setDone on an id with no saved mark changes nothing, as the check on nope shows.
        u.setDone("jhn-3", true); u.setDone("nope", true)
        val again = UserData(ctx)
        assertEquals(Pen.blue, again.highlight(k))
        assertTrue(again.isFavorite(k) && again.isChapterFavorite("JHN", 3))
        assertTrue(again.completed("jhn-3", "观察")); assertFalse(again.completed("nope", "观察"))
        // Toggling the same pen clears the highlight and leaves a tombstone for sync.
        again.toggleHighlight(k, Pen.blue)
        assertNull(UserData(ctx).highlight(k))
        assertTrue(again.deleted.keys.any { "JHN" in it })
        // The unreadable file found first was kept aside, not overwritten.
        assertEquals("{broken", File(ctx.filesDir, "userdata.json.bad").readText())
    }

    @Test fun recordingMarksTheLastVerseAndAReplacedSessionStaysOut() {
        // Both chapters' recording URLs are registered as 40-second media that prepare with no
        // delay.
        listOf(1, 2).forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Reader.humanUrl("JHN", it)), ShadowMediaPlayer.MediaInfo(40_000, 0)) }
        // A released player refuses calls, as on a device.
        ShadowMediaPlayer.setCreateListener { _, player -> player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE) }
        val s = store(); val jhn = s.book("JHN")!!; val r = Reader(ctx)
        // Chapter 2 replaces chapter 1 while chapter 1's recording is still preparing.
        r.start(s, jhn, 1, s.bibleMode); r.start(s, jhn, 2, s.bibleMode)
        val looper = shadowOf(Looper.getMainLooper())
        // Polls until the reader reports a verse, at most 200 rounds, each a 10 ms real sleep
        // followed by a 250 ms looper advance.
        repeat(200) { if (r.verse == null) { Thread.sleep(10); looper.idleFor(Duration.ofMillis(250)) } }
        // Chapter 2's last verse starts at 19.6 s.
        looper.idleFor(Duration.ofSeconds(20))
        // The recording is what plays, and it reached verse 6 of chapter 2, so the replaced
        // chapter 1 player did not take over.
        assertTrue(r.human)
        assertEquals(6, r.verse)
    }

    @Test fun systemVoiceSkipsAFailedUtterance() {
        val s = store(); val r = Reader(ctx).apply { voice = ReadVoice.system }
        r.start(s, s.book("JHN")!!, 1, s.bibleMode)
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // As in the UI test, the shadow engine is told by hand that it is ready.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        // The engine reports an error for verse 1 instead of finishing it.
        val listener = shadowOf(tts).utteranceProgressListener
        tts.setOnUtteranceProgressListener(null)
        listener.onError("v0", TextToSpeech.ERROR_NOT_INSTALLED_YET)
        shadowOf(Looper.getMainLooper()).idle()
        // After the failed utterance the reader goes on to verse 2 and does not stall.
        assertEquals(2, r.verse)
    }
}
