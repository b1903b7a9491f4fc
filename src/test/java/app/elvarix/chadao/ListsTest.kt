/*
 * Drives MainActivity through its reading flows with Compose UI tests: book list to chapter,
 * search and question hits, the 我的 lists after seeding user data, the method documents and the
 * share sheet. Small helpers click tabs and confirm a chapter is open by its title and the 更多
 * button. Another helper seeds data by writing through UserData and recreating the activity. Two
 * tests call inlineMarkdown and ShareData directly and check their exact output.
 */
package app.elvarix.chadao

import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ListsTest {
    /**
     * Launches MainActivity before each test and gives access to both the activity and the
     * semantics tree.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A John BookInfo built in the test, for the tests that need one without going through the UI.
     */
    private val jhn = BookInfo("JHN", "约翰福音", 21, "四福音", "新约")
    /**
     * When a label matches several nodes, the last match is the one clicked.
     */
    private fun tab(label: String) = rule.onAllNodesWithText(label).onLast().performClick()
    /**
     * A chapter counts as open when the 更多 button exists and some node reads "约翰福音 n".
     */
    private fun chapterShown(n: Int) {
        rule.onNodeWithContentDescription("更多").assertExists(); rule.onAllNodesWithText("约翰福音 $n").onFirst().assertExists()
    }
    private fun back() = rule.onNodeWithContentDescription("返回").performClick()
    // Writes through a UserData of its own, then recreates the activity so the app reads it.
    private fun seed(block: (UserData) -> Unit) {
        block(UserData(rule.activity)); rule.activityRule.scenario.recreate()
    }
    /**
     * Switches to 我的, then scrolls the i-th "全部" link into view before clicking it, since the link
     * may lie off screen.
     */
    private fun seeAll(i: Int) {
        tab("我的"); rule.onAllNodesWithText("全部", substring = true)[i].performScrollTo().performClick()
    }

    @Test fun bookListToChapterGridToChapter() {
        tab("书目")
        rule.onNodeWithText("旧约").assertExists()
        // John lies far down the list and is not composed until scrolled to. Scrolling works by
        // key because BookListScreen keys each book by its id.
        rule.onNode(hasScrollToKeyAction()).performScrollToKey("JHN")
        rule.onNodeWithText("约翰福音").performClick()
        // The grid must show the last chapter number, 21. onNodeWithText matches whole text by
        // default, so "3" below does not also match 13 or 23.
        rule.onNodeWithText("21").assertExists()
        rule.onNodeWithText("3").performClick()
        chapterShown(3)
    }

    @Test fun searchHitsOpenTheirChapter() {
        // Several nodes carry the 搜索 description; the first is used.
        rule.onAllNodesWithContentDescription("搜索").onFirst().performClick()
        rule.onNode(hasSetTextAction()).performTextInput("尼哥底母")
        // The search lists 3:4 among the hits, and tapping the 3:1 hit opens chapter 3.
        rule.onNodeWithText("约翰福音 3:4").assertExists()
        rule.onNodeWithText("约翰福音 3:1").performClick()
        chapterShown(3)
        back()
        // After going back, the 问题 tab lists question hits; tapping the 观察 question of chapter 3
        // also opens chapter 3.
        rule.onNodeWithText("问题").performClick()
        rule.onNodeWithText("约翰福音 第3章 · 观察").performClick()
        chapterShown(3)
    }

    @Test fun listsShowUserItemsAndOpenTheirChapters() {
        // Seeds one note, one insight, one highlight, one question card and one favourite, all in
        // John.
        seed { u ->
            u.setNote(VerseKey("JHN", 1, 3), "光与生命")
            u.addInsight("light", jhn, 2, "水变成酒的领受")
            u.setHighlight(VerseKey("JHN", 2, 1), Pen.yellow)
            u.setQuestionCard(QuestionCard(QKey("jhn-3", 1), "JHN", "约翰福音", 3, "观察", "尼哥底母是什么身份？", "blue", updated = 0))
            u.toggleFavorite(VerseKey("JHN", 3, 2))
        }
        // 我的 shows 笔记, 领受, 重点, 收藏 in this order.
        seeAll(0)
        // Edits the seeded note in place; the new text must show after saving, before the
        // reference is tapped.
        rule.onNodeWithText("编辑").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("新的笔记")
        rule.onNodeWithText("保存").performClick()
        rule.onNodeWithText("新的笔记").assertExists()
        rule.onNodeWithText("约翰福音 1:3").performClick()
        chapterShown(1)
        // The insight was added for chapter 2, so tapping its text must open chapter 2.
        seeAll(1)
        rule.onNodeWithText("水变成酒的领受").performClick()
        chapterShown(2)
        seeAll(2)
        rule.onNodeWithText("约翰福音 2:1").performClick()
        chapterShown(2)
        // The same list holds both the highlight and the question card, so the test goes back to
        // it and opens chapter 3 from the card.
        back()
        rule.onNodeWithText("约翰福音 3 · 观察 第 1 题").performClick()
        chapterShown(3)
        seeAll(3)
        // The favourite at 3:2 opens chapter 3.
        rule.onNodeWithText("约翰福音 3:2").performClick()
        chapterShown(3)
    }

    @Test fun methodListOpensDocsAndCriteriaCardOpensDoc09() {
        tab("我的")
        // The method entry may lie below the fold, so it is scrolled to first.
        rule.onNodeWithText("方法论").performScrollTo().performClick()
        rule.onNodeWithText("00 · 设计原则：两把尺子").assertExists()
        rule.onNodeWithText("09 · 换个问法：同一个点，另一条路").performClick()
        listOf("换个问法：同一个点，另一条路", "三种换法", "1.").forEach { rule.onNodeWithText(it).assertExists() }
        // Scrolling to a node fails when no such node is in the list: the table and the code block.
        listOf(hasText("换个问法"), hasText("要点", substring = true)).forEach { rule.onNode(hasScrollToNodeAction()).performScrollToNode(it) }
        tab("今天")
        // The 读全文 link on the 今天 tab must lead to the same document 09.
        rule.onNodeWithText("读全文").performScrollTo().performClick()
        rule.onNodeWithText("三种换法").assertExists()
    }

    @Test fun shareSheetShowsActionsAndMakesTheCard() {
        tab("书目")
        rule.onNode(hasScrollToKeyAction()).performScrollToKey("JHN")
        rule.onNodeWithText("约翰福音").performClick()
        rule.onNodeWithText("3").performClick()
        rule.onNodeWithContentDescription("更多").performClick()
        // Opens the share sheet from the chapter's 更多 menu.
        rule.onNodeWithText("Share").performClick()
        rule.onNodeWithContentDescription("预备卡片").assertExists()
        listOf("分享图片", "系统转发", "复制文字", "保存图片", "复制短网址", "讲义", "App").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("现场").performScrollTo().performClick()
        // Choosing 现场 switches the card to the Live variant, whose hint must appear.
        rule.onNodeWithText(ShareVariant.Live.hint).assertExists()
        rule.onNodeWithText("复制短网址").performScrollTo().performClick()
        // Reads the clipboard after the short-link copy; the expected link ends in the book, the
        // chapter and the live variant.
        val clip = rule.activity.getSystemService(android.content.ClipboardManager::class.java)!!.primaryClip
        assertEquals("https://reader.example/read/JHN/3/live", clip!!.getItemAt(0).text)
    }

    @Test fun inlineMarkdownMarksBoldAndCodeAndKeepsUnclosedMarkers() {
        // In "a**b**c`d`e" the markers are removed, leaving "abcde". The bold span starts at index
        // 1 (b) and the code span at index 3 (d). Markers with no closing partner stay as literal
        // text.
        val s = inlineMarkdown("a**b**c`d`e")
        assertEquals("abcde", s.text)
        assertEquals(FontWeight.Bold, s.spanStyles.single { it.start == 1 }.item.fontWeight)
        assertEquals(FontFamily.Monospace, s.spanStyles.single { it.start == 3 }.item.fontFamily)
        assertEquals("x**y", inlineMarkdown("x**y").text)
        assertEquals("p `q", inlineMarkdown("p `q").text)
    }

    @Test fun shareDataFromTheFirstLesson() {
        val store = Store(rule.activity, Content(rule.activity))
        // With no lessons there is nothing to share, so the result is null.
        assertNull(ShareData.from(jhn, 1, emptyList()))
        // Builds the share data from the lessons the store holds for John 3.
        val d = ShareData.from(jhn, 3, store.lessons(jhn, 3))!!
        assertEquals("约翰福音 3:1–8", d.passageLabel)
        assertEquals("章", d.unit)
        assertEquals(2, d.readMinutes)
        assertEquals("1–5 / 6–8", d.segments)
        // 开场 and 朗读 bring no questions; 观察/解释/应用 keep theirs with the basis dashed.
        assertEquals(listOf("观察", "观察", "解释", "解释", "应用"), d.questions.map { it.kind })
        // The first question's basis is the short reference with an en dash.
        assertEquals("约3:1–2", d.questions.first().basis)
        assertNotNull(shareBitmap(rule.activity, d))
        // Without a 朗读 split, the structure's sections give the segments; Psalms count in 篇.
        val l = store.lessons(jhn, 3).first()
        val psa = BookInfo("PSA", "诗篇", 150, "诗歌智慧", "旧约")
        // Copies the first lesson with its 朗读 steps removed and its title blanked, and passes it
        // off as Psalm 3. The segments then come from the lesson's structure, the unit becomes 篇,
        // and the title is built from book name and number.
        val p = ShareData.from(psa, 3, listOf(l.copy(flow = l.flow.filter { it.kind != "朗读" }, title = "")))!!
        assertEquals("1–5 / 6–8" to "篇", p.segments to p.unit)
        assertEquals("诗篇 第 3 篇", p.title)
    }
}
